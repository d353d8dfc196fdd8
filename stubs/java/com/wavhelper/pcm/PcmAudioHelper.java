// Stand-in for com.wavhelper.pcm.PcmAudioHelper (WAV helper library): only the member the app calls.
package com.wavhelper.pcm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class PcmAudioHelper {

    private PcmAudioHelper() {
    }

    /**
     * Rewrites, in place, the sample rate and byte rate of a RIFF/WAVE file's "fmt " chunk. The
     * byte rate is sampleRate * channels * bitsPerSample / 8, with channels and bits read from the
     * same chunk. The sample data is left as it is.
     */
    public static void modifyRiffSampleRateData(File wav, int sampleRate) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(wav, "rw")) {
            byte[] id = new byte[4];
            raf.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                throw new IOException("Not a RIFF file: " + wav);
            }
            raf.seek(8);
            raf.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                throw new IOException("Not a WAVE file: " + wav);
            }
            // Walk the chunks after the 12-byte RIFF header to find "fmt " (offset 12 in a
            // canonical header, which puts the sample rate at 24 and the byte rate at 28).
            long pos = 12;
            long length = raf.length();
            while (pos + 8 <= length) {
                raf.seek(pos);
                raf.readFully(id);
                long size = readLittleEndianInt(raf) & 0xFFFFFFFFL;
                if ("fmt ".equals(new String(id, "US-ASCII"))) {
                    if (size < 16) {
                        throw new IOException("fmt chunk too short: " + size);
                    }
                    long fmt = pos + 8;
                    raf.seek(fmt + 2);
                    int channels = readLittleEndianShort(raf);
                    raf.seek(fmt + 14);
                    int bitsPerSample = readLittleEndianShort(raf);
                    int byteRate = sampleRate * channels * bitsPerSample / 8;
                    raf.seek(fmt + 4);
                    writeLittleEndianInt(raf, sampleRate);
                    writeLittleEndianInt(raf, byteRate);
                    return;
                }
                // Chunks are padded to an even size.
                pos += 8 + size + (size & 1);
            }
            throw new IOException("No fmt chunk in " + wav);
        }
    }

    private static int readLittleEndianInt(RandomAccessFile raf) throws IOException {
        int b0 = raf.read(), b1 = raf.read(), b2 = raf.read(), b3 = raf.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new IOException("Unexpected end of file");
        }
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    private static int readLittleEndianShort(RandomAccessFile raf) throws IOException {
        int b0 = raf.read(), b1 = raf.read();
        if ((b0 | b1) < 0) {
            throw new IOException("Unexpected end of file");
        }
        return b0 | (b1 << 8);
    }

    private static void writeLittleEndianInt(RandomAccessFile raf, int value) throws IOException {
        raf.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }
}
