/*
 * Static helpers for producing a QR payment code: a CRC-16 checksum over text, rendering a string
 * to a black-and-white Bitmap through ZXing's encoder, rounding bitmap corners, and small
 * formatters for two-digit numbers, ddMMyyyyHHmm timestamps (the form the validator parses) and
 * amounts. The methods share no state; renderQrBitmap relies on toBitMatrix to lay out the
 * modules.
 */
package app.qr.util;

import android.graphics.Bitmap;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;

public class QrCodeUtils {
    public static String crc16Hex(String text) {
        // A fresh table is built on every call.
        CrcTable crcTable = new CrcTable(Crc16Presets.crc16CcittFalse);
        // Bytes come from the platform default charset.
        byte[] buf = text.getBytes();
        // Starts from 0xFFFF, the CCITT-FALSE initial value; no final XOR is applied afterwards.
        long reg = 65535;

        int shift = crcTable.width > 8 ? crcTable.width - 8 : 0;

        for (int i = 0; i < buf.length; ++i) {
            // MSB-first table step: the register's top byte XOR the next input byte picks the
            // entry, which is XORed into the register shifted left one byte. buf[i] is a signed
            // byte, and & 255 removes its sign-extended bits from the index.
            reg = reg << 8 ^ crcTable.table[(int) ((reg >> shift ^ buf[i]) & 255L)];

            reg &= crcTable.mask;
        }

        reg &= crcTable.mask;
        // Always four uppercase hex digits with leading zeros, e.g. 0xA3 prints as "00A3".
        return String.format("%04X", reg);
    }

    public static Bitmap renderQrBitmap(String contents) throws WriterException {

        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.H;

        // Stays null for Latin-1 text, so ZXing uses its default character set.
        EnumMap<EncodeHintType, Object> hints = null;
        if (contents == null) {
            return null;
        }

        // Use UTF-8 when the contents hold characters beyond Latin-1
        String encoding = null;
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                encoding = "UTF-8";
                break;
            }
        }

        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        BitMatrix result;
        try {
            QRCode qrCode = Encoder.encode(contents, errorCorrectionLevel, hints);
            qrCode.getVersion().getAlignmentPatternCenters();
            // Adds a quiet zone of four modules on each side.
            result = toBitMatrix(qrCode, 4);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // One pixel per module: set modules become opaque black, the rest opaque white. A
                // 21-module code thus gives a 29 x 29 bitmap.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * The output size is the code size plus the border on each side, so multiple works out to 1
     * and each padding equals borderSize. Each module therefore maps to one pixel, offset by the
     * border.
     */
    public static BitMatrix toBitMatrix(QRCode qrcode, int borderSize) {
        ByteMatrix m = qrcode.getMatrix();
        if (m == null) {
            // The encoder produced no module matrix.
            throw new IllegalStateException();
        }
        int width = m.getWidth();
        int height = m.getHeight();
        int outputWidth = Math.max(width + borderSize * 2, 0);
        int outputHeight = Math.max(height + borderSize * 2, 0);

        int multiple = Math.min(outputWidth / (width + borderSize * 2), outputHeight / (height + borderSize * 2));

        int leftPadding = (outputWidth - (width * multiple)) / 2;
        int topPadding = (outputHeight - (height * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < height; inputY++, outputY += multiple) {
            for (int inputX = 0, outputX = leftPadding; inputX < width; inputX++, outputX += multiple) {
                if (m.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }

    /**
     * Changes and returns the same bitmap, which must be mutable; both loops run over the width,
     * so a square image is expected. A pixel inside a corner square of side cornerRadius is
     * repainted when its squared distance from the corner circle's centre exceeds cornerRadius
     * squared.
     */
    public static Bitmap roundBitmapCorners(Bitmap originalImage, int cornerRadius, int color) {
        // Paint the pixels outside the rounded corners with the given color
        for (int py = 0; py < originalImage.getWidth(); py++) {
            for (int px = 0; px < originalImage.getWidth(); px++) {
                if (px < cornerRadius && py < cornerRadius) {
                    // Example with radius 10: pixel (0,0) gives 200 > 100 and is painted, while
                    // (5,5) gives 50 and is kept.
                    double distance = Math.pow(cornerRadius - px, 2) + Math.pow(cornerRadius - py, 2);
                    if (distance > Math.pow(cornerRadius, 2)) {
                        originalImage.setPixel(px, py, color);
                    }
                } else if (px < cornerRadius && py > (originalImage.getWidth() - cornerRadius - 1)) {
                    // Bottom-left corner, with the circle's centre at (cornerRadius, width -
                    // cornerRadius - 1), mirroring the top-left case.
                    double distance = Math.pow(cornerRadius - px, 2) + Math.pow(originalImage.getWidth() - cornerRadius - 1 - py, 2);
                    if (distance > Math.pow(cornerRadius, 2)) {
                        originalImage.setPixel(px, py, color);
                    }
                } else if (px > (originalImage.getWidth() - cornerRadius - 1) && py < cornerRadius) {
                    double distance = Math.pow(originalImage.getWidth() - cornerRadius - 1 - px, 2) + Math.pow(cornerRadius - py, 2);
                    if (distance > Math.pow(cornerRadius, 2)) {
                        originalImage.setPixel(px, py, color);
                    }
                } else if (px > (originalImage.getWidth() - cornerRadius - 1)
                        && py > (originalImage.getWidth() - cornerRadius - 1)) {
                    // Bottom-right corner, with both centre coordinates at width - cornerRadius -
                    // 1.
                    double distance = Math.pow(originalImage.getWidth() - cornerRadius - 1 - px, 2) + Math.pow(originalImage.getWidth() - cornerRadius - 1 - py, 2);
                    if (distance > Math.pow(cornerRadius, 2)) {
                        originalImage.setPixel(px, py, color);
                    }
                }
            }
        }

        return originalImage;
    }

    public static String padTwoDigits(int num) {
        // Example: 7 gives "07", and 12 gives "12".
        return (num < 10) ? ("0" + num) : String.valueOf(num);
    }

    /**
     * Keeps the current time of day and moves the date by days (a negative value goes back). The
     * result is formatted in the default time zone as ddMMyyyyHHmm, the expiry pattern QrValidator
     * parses.
     */
    public static String futureDateString(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        return sdf.format(calendar.getTime());
    }

    /**
     * Uses one decimal place only when the value has a positive fractional part: 12.0 formats as
     * "12", and 12.25 as "12.2" under DecimalFormat's default half-even rounding. A negative value
     * such as -2.5 gives a negative difference here, so it gets the "#" pattern.
     */
    public static DecimalFormat decimalFormatFor(double value) {
        DecimalFormat formatter;
        if (value - (int) value > 0.0) {
            formatter = new DecimalFormat("#.#");
        } else {
            formatter = new DecimalFormat("#");
        }
        return formatter;
    }

}
