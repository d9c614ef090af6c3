/*
 * Splits a flat string of two-digit tag, two-digit decimal length and value fields into a map
 * keyed by numeric tag.
 */
package app.qr.parse;

import app.qr.model.QrTemplateTlv;

import java.util.HashMap;
import java.util.Map;

public class TlvParser {

    /**
     * Example: "000201" gives tag 0, length 2, value "01". A field running past the end throws
     * StringIndexOutOfBoundsException, non-digit tag or length throws NumberFormatException, and a
     * repeated tag keeps only its last entry.
     */
    public static Map<Integer, QrTemplateTlv> parseTlvs(String emv) throws StringIndexOutOfBoundsException {
        Map<Integer, QrTemplateTlv> tlvs = new HashMap<>();
        int offset = 0;
        while (offset < emv.length()) {
            int tag = Integer.parseInt(emv.substring(offset, offset + 2));
            offset = offset + 2;
            int length = Integer.parseInt(emv.substring(offset, offset + 2));
            offset = offset + 2;
            QrTemplateTlv tlv = new QrTemplateTlv();
            // Stored as String.valueOf(int), so "05" becomes "5"; matchesTlv compares in this
            // form.
            tlv.tag = String.valueOf(tag);
            tlv.length = length;
            tlv.value = emv.substring(offset, offset + length);
            offset = offset + length;

            tlvs.put(tag, tlv);
        }
        return tlvs;
    }

    public static void printTlvs(Map<Integer, QrTemplateTlv> tlvs) {
        for (Map.Entry<Integer, QrTemplateTlv> entry : tlvs.entrySet()) {
            QrTemplateTlv tlv = entry.getValue();
            Integer key = entry.getKey();
            // Adds back the leading zero lost in parsing for keys up to 9.
            System.out.println("Tag:" + (key < 10 ? "0" + tlv.tag : tlv.tag) + "\t Length:" + tlv.length + "\t Value:" + tlv.value);
        }
    }
}
