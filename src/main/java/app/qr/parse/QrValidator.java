/*
 * Checks a map of parsed TLV entries, keyed by numeric tag, against the reference templates in
 * TagDefinitions and reports the outcome as a QRResponse. validateQr walks the tags in a fixed
 * order (payload format, type, scheme, merchant, amount, expiry) and ends with INVALID_QR at the
 * first failed check. The type read early decides whether amount and expiry must be absent
 * (static) or present and valid (dynamic). On success parsedData is filled and attached, and a
 * dynamic code whose expiry has passed gets QR_EXPIRE instead of SUCCESS_QR_SCAN.
 */
package app.qr.parse;

import app.qr.model.ParsedQrData;
import app.qr.model.QrTemplateTlv;
import app.qr.tags.TagDefinitions;

import android.util.Log;

import com.example.qrpaymentsdk.configuration.QRPaymentConfig;
import com.example.qrpaymentsdk.response.QRResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class QrValidator {
    public Map<Integer, QrTemplateTlv> tlvMap;
    public ParsedQrData parsedData;
    public String qrType;

    public QrValidator(Map<Integer, QrTemplateTlv> tlvMap) {
        this.tlvMap = tlvMap;
        parsedData = new ParsedQrData();
    }

    /**
     * Map keys are ints, so a template tag such as "05" is parsed to 5 before lookup; null means
     * the tag was not in the scanned code.
     */
    public QrTemplateTlv getTlv(String tag) {
        return tlvMap.get(Integer.parseInt(tag));
    }

    public QRResponse validateQr() {
        QRResponse qrResponse = new QRResponse();
        boolean valid = false;
        QrTemplateTlv tlv;

        tlv = getTlv(TagDefinitions.payloadFormatTag.tag);
        // The && chain reads value only once the entry exists and its length matches the template.
        valid = tlv != null && matchesTlv(tlv, TagDefinitions.payloadFormatTag) &&
                tlv.value.equals(QRPaymentConfig.PayloadFormatIndicator.P2P.toString());

        if (valid) {
            tlv = getTlv(TagDefinitions.qrTypeTag.tag);
            valid = tlv != null && matchesTlv(tlv, TagDefinitions.qrTypeTag) &&
                    (tlv.value.equals(QRPaymentConfig.QRTypeEnum.STATIC.toString()) ||
                            tlv.value.equals(QRPaymentConfig.QRTypeEnum.DYNAMIC.toString()));

            if (valid) {
                // Kept for the amount and expiry branches below, which differ for static and
                // dynamic codes.
                qrType = tlv.value;
                tlv = getTlv(TagDefinitions.schemeTag.tag);
                valid = tlv != null && matchesTlv(tlv, TagDefinitions.schemeTag) &&
                        (tlv.value.equals(QRPaymentConfig.SchemeIdentifierEnum.RAAST.toString()) ||
                                tlv.value.equals(QRPaymentConfig.SchemeIdentifierEnum.oneLink.toString()));

                if (valid) {
                    tlv = getTlv(TagDefinitions.merchantTag.tag);
                    valid = tlv != null && matchesTlv(tlv, TagDefinitions.merchantTag);

                    if (valid) {
                        tlv = getTlv(TagDefinitions.amountTag.tag);
                        // A static QR carries no amount; a dynamic one needs a valid amount
                        if (qrType.equals(QRPaymentConfig.QRTypeEnum.STATIC.toString()) && tlv == null) {
                            valid = true;
                        } else if (qrType.equals(QRPaymentConfig.QRTypeEnum.DYNAMIC.toString()) && tlv != null
                                && matchesTlv(tlv, TagDefinitions.amountTag)) {
                            try {
                                // Example: "1500.50" gives 1500.5, while "12a" throws and marks
                                // the code invalid.
                                double amount = Double.parseDouble(tlv.value);
                                parsedData.amount= amount;
                                // A negative or non-finite amount is no payment amount.
                                valid = amount >= 0 && !Double.isInfinite(amount);
                            } catch (NumberFormatException e) {
                                valid = false;
                                Log.e("QRValidator", "Invalid amount");
                            }
                        } else {
                            // Reached when a static code carries an amount or a dynamic code lacks
                            // one with an acceptable length.
                            valid = false;
                        }

                        if (valid) {
                            tlv = getTlv(TagDefinitions.expiryTag.tag);
                            // A static QR carries no expiry; a dynamic one needs a parsable expiry
                            if (qrType.equals(QRPaymentConfig.QRTypeEnum.STATIC.toString()) && tlv == null) {
                                valid = true;
                            } else if (qrType.equals(QRPaymentConfig.QRTypeEnum.DYNAMIC.toString()) && tlv != null
                                    && matchesTlv(tlv, TagDefinitions.expiryTag)) {
                                try {
                                    // Only checks that the value parses; SimpleDateFormat is
                                    // lenient by default, so an out-of-range part such as day 32
                                    // rolls over into the next month instead of failing.
                                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
                                    sdf.parse(tlv.value);
                                    parsedData.expiryDate = tlv.value;
                                    valid = true;
                                } catch (ParseException e) {
                                    valid = false;
                                }
                            } else {
                                // Reached when a static code carries an expiry or a dynamic code
                                // lacks a well-formed one.
                                valid = false;
                            }
                            if (valid) {
                                // The checks above proved these four entries present; amount and
                                // expiry were already stored while they were validated, and stay
                                // null for a static code.
                                parsedData.payloadFormat = getTlv(TagDefinitions.payloadFormatTag.tag).value;
                                parsedData.qrType = getTlv(TagDefinitions.qrTypeTag.tag).value;
                                parsedData.scheme = getTlv(TagDefinitions.schemeTag.tag).value;
                                parsedData.merchantInfo = getTlv(TagDefinitions.merchantTag.tag).value;
                                qrResponse.setParsedQRData(parsedData);
                                // Only dynamic codes carry an expiry, so static codes skip
                                // straight to success.
                                if (parsedData.qrType.equals(QRPaymentConfig.QRTypeEnum.DYNAMIC.toString())) {
                                    boolean isExpire = false;
                                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
                                    try {
                                        Date date = sdf.parse(parsedData.expiryDate);
                                        if (date != null) {
                                            // The parsed time is the start of the expiry minute in
                                            // the default time zone, so the code counts as expired
                                            // from the first moment after that minute begins.
                                            isExpire = date.before(new Date());
                                        }
                                    } catch (ParseException e) {
                                        // The same value already parsed above, so this is not
                                        // expected; if it happened, isExpire would stay false and
                                        // the code would be accepted.
                                        e.printStackTrace();
                                    }
                                    if (isExpire) {
                                        qrResponse.setResponse(QRResponse.Response.QR_EXPIRE);
                                        return qrResponse;
                                    }
                                }
                                qrResponse.setResponse(QRResponse.Response.SUCCESS_QR_SCAN);
                                return qrResponse;
                            }
                        }
                    }
                }
            }
        }
        qrResponse.setResponse(QRResponse.Response.INVALID_QR);
        return qrResponse;
    }

    /**
     * The parsed tag is stored without leading zeros, so the template tag is normalised the same
     * way ("05" becomes "5"). The amount tag is checked as a range 1..maxLength (1 to 10
     * characters); every other tag needs the exact template length, e.g. the merchant must be 24.
     */
    public final boolean matchesTlv(QrTemplateTlv inputTlv, QrTemplateTlv referenceTlv) {
        if (!inputTlv.tag.equals(String.valueOf(Integer.parseInt(referenceTlv.tag)))) {
            return false;
        }

        if (referenceTlv.tag.equals(TagDefinitions.amountTag.tag)) {
            return (inputTlv.length <= referenceTlv.maxLength && inputTlv.length > 0);
        } else {
            return inputTlv.length == referenceTlv.length;
        }


    }
}
