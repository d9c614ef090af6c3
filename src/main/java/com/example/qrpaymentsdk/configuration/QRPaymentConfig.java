/*
 * Holds the settings for reading or generating a QR code and passes them between Android
 * components as a Parcelable. Callers chain Builder setters and then call build(), which checks
 * the fields GENERATE mode needs before the constructor copies them over through the Builder's
 * static getters. writeToParcel and the Parcel constructor must stay in step: both handle the mode
 * name first and touch the other fields only in GENERATE mode, so a READ config carries just its
 * mode.
 */
package com.example.qrpaymentsdk.configuration;

import app.qr.tags.TagDefinitions;

import android.os.Parcel;
import android.os.Parcelable;

import com.example.qrpaymentsdk.exception.QRException;

public class QRPaymentConfig implements Parcelable {

    /**
     * GENERATE turns on the extra validation in build() and the extra fields in the Parcel, while
     * READ needs only the mode.
     */
    public enum QRMode{
        READ,
        GENERATE
    }

    /**
     * toString returns the code, so string concatenation yields the code, whereas parcelling
     * stores name() instead.
     */
    public enum PayloadFormatIndicator {
        P2P("02");

        public String code;

        PayloadFormatIndicator(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * DYNAMIC makes build() also require a positive expiryDays and amount.
     */
    public enum QRTypeEnum {

        STATIC("11"),
        DYNAMIC("12");

        public String code;

        QRTypeEnum(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * Like the other enums, this one is parcelled by name() and shown by its code.
     */
    public enum  SchemeIdentifierEnum{
        RAAST("00"),
        oneLink("31");

        public String code;

        SchemeIdentifierEnum(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * These fields are public and mutable, so later changes skip the build() checks, and after a
     * Parcel round trip a READ config keeps only mode, with the other fields at null or 0.
     */
    public QRMode mode;
    public PayloadFormatIndicator payloadFormatIndicator;
    public QRTypeEnum qrType;
    public SchemeIdentifierEnum schemeIdentifier;
    public String iban;
    public double amount;
    public int expiryDays;
    public int logo;
    public String accountTitle;


    /**
     * Copies each field as it is, with no checks, so build() is where validation happens first.
     */
    public QRPaymentConfig(Builder builder) {
        this.mode = Builder.getMode(builder);
        this.payloadFormatIndicator = Builder.getPayloadFormatIndicator(builder);
        this.qrType = Builder.getQrType(builder);
        this.schemeIdentifier = Builder.getSchemeIdentifier(builder);
        this.iban = Builder.getIban(builder);
        this.amount = Builder.getAmount(builder);
        this.expiryDays = Builder.getExpiryDays(builder);
        this.logo = Builder.getLogo(builder);
        this.accountTitle = Builder.getAccountTitle(builder);
    }

    /**
     * Reads in the order writeToParcel writes, and valueOf on a name that matches no constant
     * throws IllegalArgumentException.
     */
    public QRPaymentConfig(Parcel in) {
        this.mode = QRMode.valueOf(in.readString());
        if(mode.equals(QRMode.GENERATE)) {
            this.payloadFormatIndicator = PayloadFormatIndicator.valueOf(in.readString());
            this.qrType = QRTypeEnum.valueOf(in.readString());
            this.schemeIdentifier = SchemeIdentifierEnum.valueOf(in.readString());
            this.iban = in.readString();
            this.amount = in.readDouble();
            this.expiryDays = in.readInt();
            this.logo = in.readInt();
            this.accountTitle = in.readString();
        }
    }

    public static final Creator<QRPaymentConfig> CREATOR = new Creator<QRPaymentConfig>() {
        @Override
        public QRPaymentConfig createFromParcel(Parcel in) {
            return new QRPaymentConfig(in);
        }

        @Override
        public QRPaymentConfig[] newArray(int size) {
            return new QRPaymentConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name() is written rather than the code so the reader can use valueOf, and mode must
        // be non-null, as build() requires.
        dest.writeString(mode.name());
        if(mode.equals(QRMode.GENERATE)) {
            // The three enums must be non-null here, which build() checks for GENERATE, and this
            // order must match the Parcel constructor.
            dest.writeString(payloadFormatIndicator.name());
            dest.writeString(qrType.name());
            dest.writeString(schemeIdentifier.name());
            dest.writeString(iban);
            dest.writeDouble(amount);
            dest.writeInt(expiryDays);
            dest.writeInt(logo);
            dest.writeString(accountTitle);
        }
    }


    /**
     * Setters return this for chaining, and nothing is checked until build().
     */
    public static final class Builder {

        public QRMode mode;
        public PayloadFormatIndicator payloadFormatIndicator;
        public QRTypeEnum qrType;
        public SchemeIdentifierEnum schemeIdentifier;
        public String iban;
        public double amount;
        public int expiryDays;
        public int logo;
        public String accountTitle;

        /**
         * Static accessors through which the QRPaymentConfig constructor reads the builder.
         */
        public static QRMode getMode(Builder builder){
            return  builder.mode;
        }
        public static PayloadFormatIndicator getPayloadFormatIndicator(Builder builder) {
            return builder.payloadFormatIndicator;
        }
        public static QRTypeEnum getQrType(Builder builder) {
            return builder.qrType;
        }
        public static SchemeIdentifierEnum getSchemeIdentifier(Builder builder) {
            return builder.schemeIdentifier;
        }
        public static String getIban(Builder builder) {
            return builder.iban;
        }
        public static double getAmount(Builder builder) {
            return builder.amount;
        }
        public static int getExpiryDays(Builder builder) {
            return builder.expiryDays;
        }
        public static int getLogo(Builder builder){
            return builder.logo;
        }
        public static String getAccountTitle(Builder builder){
            return builder.accountTitle;
        }

        public Builder() {
        }

        public Builder setQrMode(QRMode mode){
            this.mode = mode;
            return this;
        }

        public Builder setPayloadFormatIndicatorEnum(PayloadFormatIndicator payloadFormatIndicator) {
            this.payloadFormatIndicator = payloadFormatIndicator;
            return this;
        }

        public Builder setQrTypeEnum(QRTypeEnum qrType) {
            this.qrType = qrType;
            return this;
        }

        public Builder setSchemeIdentifierEnum(SchemeIdentifierEnum schemeIdentifier) {
            this.schemeIdentifier = schemeIdentifier;
            return this;
        }

        public Builder setIBAN(String iban) {
            this.iban = iban;
            return this;
        }

        public Builder setAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public Builder setExpiryDays(int expiryDays) {
            this.expiryDays = expiryDays;
            return this;
        }

        public Builder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public Builder setAccountTitle(String accountTitle){
            this.accountTitle = accountTitle;
            return this;
        }

        /**
         * Throws QRException naming the first failing field. A READ builder passes with only mode
         * set, and any other fields it holds are copied without checks.
         */
        public QRPaymentConfig build() throws QRException {
            if (mode == null)
                throw new QRException("qrMode is required");
            if (mode == QRMode.GENERATE) {
                if (payloadFormatIndicator == null)
                    throw new QRException("payloadFormatIndicator is required");
                if (qrType == null)
                    throw new QRException("qrType is required");
                if (schemeIdentifier == null)
                    throw new QRException("schemeIdentifierEnum is required");
                // Expiry and amount are checked only for DYNAMIC: a STATIC config with amount 0
                // and expiryDays 0 builds, while the same values under DYNAMIC fail at the
                // expiryDays check.
                if (qrType == QRTypeEnum.DYNAMIC) {
                    if (expiryDays == 0 || expiryDays < 0)
                        throw new QRException("expiryDays is required and cannot be 0 or negative");
                    if (amount <= 0)
                        throw new QRException("amount should be greater than 0");
                }
                // A null IBAN gets its own message before the length is compared with
                // TagDefinitions.merchantTag.ibanLength, which it must match exactly.
                if (iban == null)
                    throw new QRException("IBAN is required");
                else if (iban.length() != TagDefinitions.merchantTag.ibanLength)
                    throw new QRException("IBAN length should be " + TagDefinitions.merchantTag.ibanLength);
                // An empty title is rejected the same as null.
                if (accountTitle == null || accountTitle.equals(""))
                    throw new QRException("AccountTitle is required");
            }
            return new QRPaymentConfig(this);
        }
    }
}
