/*
 * Carries the fields of a validated QR payment code (payload format, type, scheme, merchant,
 * amount, expiry) between Android components as a Parcelable. The Parcel constructor reads the six
 * values in exactly the order writeToParcel writes them, so adding or reordering a field means
 * changing both together.
 */
package app.qr.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParsedQrData implements Parcelable {
    public String payloadFormat;
    public String qrType;
    public String scheme;
    public String merchantInfo;
    /**
     * Boxed so a static code can leave it null; writeValue and readValue carry a null through the
     * parcel.
     */
    public Double amount;
    public String expiryDate;

    public ParsedQrData(Parcel in) {
        payloadFormat = (String) in.readValue(String.class.getClassLoader());
        qrType = (String) in.readValue(String.class.getClassLoader());
        scheme = (String) in.readValue(String.class.getClassLoader());
        merchantInfo = (String) in.readValue(String.class.getClassLoader());
        amount = (Double) in.readValue(Double.class.getClassLoader());
        expiryDate = (String) in.readValue(String.class.getClassLoader());
    }

    public ParsedQrData() {
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads them.
        dest.writeValue(payloadFormat);
        dest.writeValue(qrType);
        dest.writeValue(scheme);
        dest.writeValue(merchantInfo);
        dest.writeValue(amount);
        dest.writeValue(expiryDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParsedQrData> CREATOR = new Creator<ParsedQrData>() {
        @Override
        public ParsedQrData createFromParcel(Parcel in) {
            return new ParsedQrData(in);
        }

        @Override
        public ParsedQrData[] newArray(int size) {
            return new ParsedQrData[size];
        }
    };
}
