/*
 * Parameter object for a CRC variant; CrcTable builds its table from fixed values instead.
 */
package app.qr.util;

public class CrcParams {

    public CrcParams(String name, int width, long poly, long init, boolean refIn, boolean refOut, long xorOut, long check) {
    }

}
