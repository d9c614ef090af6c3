/*
 * Names the CRC-16/CCITT-FALSE parameter set that crc16Hex passes to CrcTable.
 */
package app.qr.util;

public class Crc16Presets {

    public static CrcParams crc16CcittFalse = new CrcParams("CRC-16/CCITT-FALSE", 16, 0x1021, 0xffff, false, false, 0x0000, 0x29b1);
}
