package app.client.common.tasks;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one recorder: prepare(base, listener), start(null), then stop() or cancel(). It records
 * the microphone as 16 kHz mono 16-bit PCM into <base>_out.pcm; after stop() the listener is called
 * on the recording thread once the file is written. cancel() ends without the callback.
 */
public class AsyncTasks {
    public static final int SAMPLE_RATE = 16000;

    public interface EvalTaskListener {
        void onRecordStopped();
    }

    public static class Holder {
        public static final AsyncTasks INSTANCE = new AsyncTasks();
    }

    private String pcmPath;
    private EvalTaskListener listener;
    /** The recording under way, null when none: 0 while it records, then 1 stopped or 2 cancelled. */
    private AtomicInteger state;

    public synchronized void prepare(String basePath, EvalTaskListener listener) {
        this.pcmPath = basePath + "_out.pcm";
        this.listener = listener;
    }

    /** Starts recording; the argument is not used. */
    public synchronized void start(Object unused) {
        cancel();
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 3200);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        final String path = pcmPath;
        final EvalTaskListener done = listener;
        // Each recording has its own state, so one that was cancelled cannot run on with the next.
        final AtomicInteger mine = state = new AtomicInteger(0);
        new Thread(() -> {
            boolean written = false;
            try (OutputStream out = new FileOutputStream(path)) {
                record.startRecording();
                byte[] buf = new byte[size];
                while (mine.get() == 0) {
                    int n = record.read(buf, 0, buf.length);
                    if (n > 0) out.write(buf, 0, n);
                }
                written = true;
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            } finally {
                try {
                    record.stop();
                } catch (IllegalStateException ignored) {
                    // it never started
                }
                record.release();
            }
            if (written && mine.get() == 1 && done != null) done.onRecordStopped();
        }, "recorder").start();
    }

    /** Ends the recording and hands it to the listener; throws when nothing is being recorded. */
    public synchronized void stop() {
        if (state == null) throw new IllegalStateException("not recording");
        state.set(1);
        state = null;
    }

    /** Ends the recording without calling the listener. */
    public synchronized void cancel() {
        if (state != null) state.set(2);
        state = null;
    }

    public void release() {
        cancel();
    }
}
