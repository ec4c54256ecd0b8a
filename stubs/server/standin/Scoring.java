package standin;

import com.google.gson.JsonArray;

/**
 * Stand-in for the speech scoring service. It scores the WAV it is sent (16 kHz mono 16-bit PCM)
 * by how much of it is voiced against how long the reference text takes to read: silence scores
 * 0, a voiced recording as long as the text needs scores 100.
 */
final class Scoring {
    private static final int FRAME = 320; // 20 ms
    private static final double VOICED_RMS = 800;

    private Scoring() {
    }

    /** [status, score, shields 0-5, comment]; status 1 when the recording is not a WAV. */
    static JsonArray score(String text, byte[] wav) {
        JsonArray reply = new JsonArray();
        if (wav.length < 44 || !"RIFF".equals(new String(wav, 0, 4)) || !"WAVE".equals(new String(wav, 8, 4))) {
            reply.add(1);
            reply.add("0");
            reply.add(0);
            reply.add("录音无效，请重新录音。");
            return reply;
        }
        int samples = (wav.length - 44) / 2;
        int voiced = 0;
        for (int start = 0; start + FRAME <= samples; start += FRAME) {
            double sum = 0;
            for (int i = start; i < start + FRAME; i++) {
                int at = 44 + 2 * i;
                short sample = (short) ((wav[at] & 0xFF) | (wav[at + 1] << 8));
                sum += sample * (double) sample;
            }
            if (Math.sqrt(sum / FRAME) > VOICED_RMS) voiced++;
        }
        int words = text == null || text.trim().isEmpty() ? 1 : text.trim().split("\\s+").length;
        double needed = 0.35 * words + 0.15;
        double score = Math.round(Math.min(1, voiced * 0.02 / needed) * 1000) / 10.0;
        int shields = score >= 90 ? 5 : score >= 75 ? 4 : score >= 60 ? 3 : score >= 40 ? 2 : score >= 20 ? 1 : 0;
        String[] comments = {"没有听到你的声音，请对着麦克风大声朗读。", "声音太小了，请大声读完整。",
                "读得还不完整，再试一次吧。", "读得不错，还可以更流利。", "读得很好，继续加油！", "读得非常棒！"};
        reply.add(0);
        reply.add(String.valueOf(score));
        reply.add(shields);
        reply.add(comments[shields]);
        return reply;
    }
}
