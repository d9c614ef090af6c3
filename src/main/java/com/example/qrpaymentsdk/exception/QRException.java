/*
 * Checked exception carrying a message, which build() throws for invalid settings.
 */
package com.example.qrpaymentsdk.exception;

public class QRException extends Exception {
    public QRException(String message) {
        super(message);
    }
}
