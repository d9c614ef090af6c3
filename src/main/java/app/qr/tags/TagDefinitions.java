package app.qr.tags;

import app.qr.model.QrTemplateTlv;

/**
 * Each entry gives the tag, the expected value length and a maximum length; for the amount tag,
 * length 0 means it is checked as a range instead.
 */
public class TagDefinitions {

    public static QrTemplateTlv payloadFormatTag = new QrTemplateTlv("00", 2, true, 2);
    public static QrTemplateTlv qrTypeTag = new QrTemplateTlv("01", 2, true, 2);
    public static QrTemplateTlv schemeTag = new QrTemplateTlv("02", 2, true, 2);
    public static QrTemplateTlv merchantTag = new QrTemplateTlv("04", 24, true, 24);
    public static QrTemplateTlv amountTag = new QrTemplateTlv("05", 0, false, 10);
    public static QrTemplateTlv expiryTag = new QrTemplateTlv("07", 12, false, 12);
    public static QrTemplateTlv crcTag = new QrTemplateTlv("10", 4, true, 4);

    static {
        // The merchant value is written after "24" and the expiry value after "12", in place of
        // a computed length.
        merchantTag.subTagId = "24";
        merchantTag.ibanLength = 24;
        expiryTag.valuePrefix = "12";
    }
}
