/*
 * Holds one tag-length-value entry, used both for parsed input and as a reference template that
 * parsed entries are checked against.
 */
package app.qr.model;

public class QrTemplateTlv {

    public String tag;
    public int length;
    public int maxLength;
    public String value;
    public String subTagId;
    public String valuePrefix;
    public int ibanLength;

    /**
     * base10Length is accepted but not stored.
     */
    public QrTemplateTlv(String tag, int length, boolean base10Length, int maxLength) {
        this.tag = tag;
        this.length = length;
        this.maxLength = maxLength;
    }
    public QrTemplateTlv() {
    }

    @Override
    public String toString() {
        return "QRTemplateTLV{" +
                "tag='" + tag + '\'' +
                ", length=" + length +
                ", value='" + value + '\'' +
                '}';
    }
}
