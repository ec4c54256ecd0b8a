package app.audio.util.convert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Static media, bitmap and screen helpers. */
public class AudioConverter {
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
