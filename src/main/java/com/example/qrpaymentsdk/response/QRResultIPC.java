/*
 * Hands one QRResponse between components through a lazily created shared instance. Each
 * setQRResponse replaces the stored response and its random code, and getQRResponse returns it
 * only for the matching code, else null.
 */
package com.example.qrpaymentsdk.response;

public class QRResultIPC {

    public static QRResultIPC instance;

    public int requestCode;
    public QRResponse qrResponse;

    public static synchronized QRResultIPC getInstance(){

        if (instance == null){
            instance = new QRResultIPC();
        }
        return instance;
    }

    // Stores the response and returns the code needed to fetch it back.
    public int setQRResponse(QRResponse qrResponse) {
        this.qrResponse = qrResponse;
        // Math.random() lies in [0,1), so the code falls from 1 to 99999, for example 0.5 gives
        // 50000.5, truncated to 50000.
        this.requestCode = (int) (Math.random() * 99999.0 + 1.0);
        return this.requestCode;
    }

    public QRResponse getQRResponse(int responseCode) {
        if (responseCode == requestCode)
            return this.qrResponse;
        else
            return null;
    }

}
