// Part of the stand-in for the app's backend (see BackendServer): makes the small WAV files the
// stand-in serves as tone blobs and as text-to-speech results.
package bralelix.renvivex.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Builds 16-bit mono PCM WAV files from notes. */
final class BackendServerAudio {
    static final int SAMPLE_RATE = 22050;

    private BackendServerAudio() {
    }

    /**
     * One sine note per frequency, each noteSeconds long with a short fade in and out; a frequency
     * of 0 is a rest. The title, when given, goes into a LIST/INFO "INAM" chunk.
     */
    static byte[] notes(double[] frequencies, double noteSeconds, String title) {
        int perNote = (int) (SAMPLE_RATE * noteSeconds);
        int fade = Math.min(perNote / 4, SAMPLE_RATE / 100);
        short[] pcm = new short[perNote * frequencies.length];
        for (int n = 0; n < frequencies.length; n++) {
            double f = frequencies[n];
            for (int i = 0; i < perNote; i++) {
                double env = Math.min(1.0, Math.min(i, perNote - 1 - i) / (double) Math.max(1, fade));
                double v = f <= 0 ? 0 : Math.sin(2 * Math.PI * f * i / SAMPLE_RATE) * env * 0.6;
                pcm[n * perNote + i] = (short) Math.round(v * Short.MAX_VALUE);
            }
        }
        return wav(pcm, title);
    }

    /** A beep per word, its pitch taken from the word, so different texts sound different. */
    static byte[] speech(String text) {
        String[] words = text == null ? new String[0] : text.trim().split("\\s+");
        double[] freqs = new double[Math.max(1, words.length * 2)];
        for (int i = 0; i < words.length; i++) {
            freqs[2 * i] = 300 + Math.floorMod(words[i].hashCode(), 500);
            freqs[2 * i + 1] = 0;
        }
        return notes(freqs, 0.09, text);
    }

    private static byte[] wav(short[] pcm, String title) {
        byte[] info = new byte[0];
        if (title != null && !title.isEmpty()) {
            byte[] t = title.getBytes(StandardCharsets.UTF_8);
            int inamLen = t.length + 1;
            int padded = inamLen + (inamLen & 1);
            ByteBuffer b = ByteBuffer.allocate(4 + 8 + 4 + 8 + padded).order(ByteOrder.LITTLE_ENDIAN);
            b.put(ascii("LIST")).putInt(4 + 8 + padded).put(ascii("INFO"));
            b.put(ascii("INAM")).putInt(inamLen).put(t);
            info = b.array(); // the rest is zero: terminator and padding
        }
        int dataLen = pcm.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + info.length + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + info.length + dataLen).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put(info);
        b.put(ascii("data")).putInt(dataLen);
        for (short s : pcm) {
            b.putShort(s);
        }
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
