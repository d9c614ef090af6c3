/*
 * Carries the outcome of a QR operation between Android components as a Parcelable: a status from
 * the Response enum plus optional raw text, parsed data and a Base64 image. writeToParcel and the
 * Parcel constructor must handle the four fields in the same order: response, rawData,
 * parsedQRData, qrBase64Image. Any of them may be null, since the constructors and setters leave
 * unset fields null.
 */
package com.example.qrpaymentsdk.response;

import app.qr.model.ParsedQrData;

import android.os.Parcel;
import android.os.Parcelable;

public class QRResponse implements Parcelable {

    private Response response;
    private String rawData;
    private ParsedQrData parsedQRData;
    private String qrBase64Image;


    /**
     * Each status pairs a numeric code from 111 to 117 with a text message, for example INVALID_QR
     * gives 113 and "Invalid QR".
     */
    public enum Response {
        SUCCESS_QR_SCAN(111, "Successfully Parsed QR"),
        SUCCESS_QR_GENERATE(112, "Successfully Generated QR"),
        INVALID_QR(113, "Invalid QR"),
        QR_EXPIRE(114, "QR Code validity has expired"),
        CANCELLATION(115, "Cancelled"),
        CAMERA_PERMISSION_REQUIRED(116, "Camera permission required"),
        QR_GENERATION_FAILED(117, "QR generation failed");

        private int responseCode;
        private String responseMessage;

        Response(int responseCode, String responseMessage) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseMessage() {
            return responseMessage;
        }
    }

    public QRResponse(Parcel in) {
        // The enum travels through Java serialization rather than as a name, matching
        // writeSerializable in writeToParcel.
        this.response = (Response) in.readSerializable();
        this.rawData = in.readString();
        // readParcelable pairs with writeParcelable, and it tolerates a null parsedQRData.
        this.parsedQRData = in.readParcelable(ParsedQrData.class.getClassLoader());
        this.qrBase64Image = in.readString();
    }

    public QRResponse() {
    }

    /**
     * Sets only the status, leaving raw data, parsed data and image null.
     */
    public QRResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public ParsedQrData getParsedQRData() {
        return parsedQRData;
    }

    public void setParsedQRData(ParsedQrData parsedQRData) {
        this.parsedQRData = parsedQRData;
    }

    public String getQrBase64Image() {
        return qrBase64Image;
    }

    public void setQrBase64Image(String qrBase64Image) {
        this.qrBase64Image = qrBase64Image;
    }

    public static final Creator<QRResponse> CREATOR = new Creator<QRResponse>() {
        @Override
        public QRResponse createFromParcel(Parcel in) {
            return new QRResponse(in);
        }

        @Override
        public QRResponse[] newArray(int size) {
            return new QRResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here fixes the read order in the Parcel constructor, and changing one without
        // the other misreads every later field.
        dest.writeSerializable(response);
        dest.writeString(rawData);
        dest.writeParcelable(parsedQRData, flags);
        dest.writeString(qrBase64Image);
    }
}
