package app.audio.util.convert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nordetor.mjjqseyytbx.application.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Static media, bitmap and screen helpers. */
public class AudioConverter {
    /** Deletes the files in dir (the directory itself stays). */
    public static void clearDir(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
    }

    /**
     * A QR code of content (width x height, in fgColor on bgColor; errorCorrection "L".."H", margin
     * in modules) with logo drawn in its middle at logoScale of its width; null when the content
     * cannot be encoded.
     */
    public static Bitmap createQrCode(String content, int width, int height, String charset, String errorCorrection,
                                      String margin, int fgColor, int bgColor, Bitmap logo, float logoScale) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? fgColor : bgColor;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        if (logo != null) {
            int size = (int) (w * logoScale);
            Rect middle = new Rect((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
            new Canvas(bitmap).drawBitmap(logo, null, middle, null);
        }
        return bitmap;
    }

    /** dp in pixels on this device, rounded. */
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The choice markChoice stored (0 when none), handed over once: reading it clears it. */
    public static int getAdvertFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        int choice = prefs.getInt("AdvertChoice", 0);
        if (choice != 0) prefs.edit().remove("AdvertChoice").apply();
        return choice;
    }

    /** A word on a speech score (0-100), from the lowest band to the highest. */
    public static String getScoreComment(double score) {
        if (score >= 90) return "读得非常棒！";
        if (score >= 75) return "读得很好，继续加油！";
        if (score >= 60) return "读得不错，还可以更流利。";
        if (score >= 40) return "读得还不完整，再试一次吧。";
        if (score >= 20) return "声音太小了，请大声读完整。";
        return "没有听到你的声音，请对着麦克风大声朗读。";
    }

    /** The names of the files in dir (a list the caller may add to); empty when there is no dir. */
    public static List<String> listFileNames(String dir) {
        ArrayList<String> names = new ArrayList<>();
        String[] files = new File(dir).list();
        if (files != null) for (String name : files) names.add(name);
        return names;
    }

    /** A drawable resource decoded and scaled to width x height (filtered when filter is set). */
    public static Bitmap loadBitmap(Context context, int resId, int width, int height, boolean filter) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /** Stores the user's choice in an offer, for getAdvertFlag when the app is back on screen. */
    public static void markChoice(Context context, int choice) {
        context.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit().putInt("AdvertChoice", choice).apply();
    }

    /** Opens this app's page in the app store; nothing happens when no store is installed. */
    public static void openTarget(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** text as an int, or fallback when it is not one. */
    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /** length random letters and digits. */
    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /** Hides the status bar; uiFlags are added to the decor view's system UI flags. */
    public static void setFullScreen(Activity activity, int uiFlags) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | uiFlags);
    }

    /**
     * The params as a query string (keys in order, values URL-encoded) ending in "&sign=": the
     * upper-case hex hash of that query followed by the app's signature hash (mode 1: SHA-1, else
     * MD5).
     */
    public static String sign(HashMap<String, String> params, int mode) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        MessageDigest digest = MessageDigest.getInstance(mode == 1 ? "SHA-1" : "MD5");
        StringBuilder hash = new StringBuilder();
        for (byte b : digest.digest((query + MainApp.signatureHash).getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02X", b));
        }
        return query.append("&sign=").append(hash).toString();
    }

    /** The level 0-5 of a score 0-100 (the scale of the speech score's shields); 3 and up earn a star. */
    public static int toScore(double score) {
        return score >= 90 ? 5 : score >= 75 ? 4 : score >= 60 ? 3 : score >= 40 ? 2 : score >= 20 ? 1 : 0;
    }

    /**
     * Writes the recorder's PCM (16 kHz, mono, 16-bit) as a WAV file; deletePcm removes the PCM
     * afterwards. Nothing is written when the PCM is missing.
     */
    public static void convert(String pcmPath, String wavPath, boolean deletePcm) {
        File pcm = new File(pcmPath);
        if (!pcm.isFile()) return;
        long dataLength = pcm.length();
        int rate = 16000, channels = 1, bits = 16, byteRate = rate * channels * bits / 8;
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        putInt(header, 4, (int) (dataLength + 36));
        putText(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        header[20] = 1; // PCM
        header[22] = (byte) channels;
        putInt(header, 24, rate);
        putInt(header, 28, byteRate);
        header[32] = (byte) (channels * bits / 8);
        header[34] = (byte) bits;
        putText(header, 36, "data");
        putInt(header, 40, (int) dataLength);
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(wavPath)) {
            out.write(header);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (deletePcm) pcm.delete();
    }

    private static void putText(byte[] b, int at, String text) {
        for (int i = 0; i < text.length(); i++) b[at + i] = (byte) text.charAt(i);
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }
}
