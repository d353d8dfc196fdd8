/*
 * Records the microphone as 16-bit mono PCM at 22050 Hz into the temporary audio file that
 * MainService provides. startRecording opens an AudioRecord and starts a worker thread that first
 * reserves a 44-byte header, then streams samples to the file until the shared volatile flag is
 * cleared, and finally writes a RIFF/WAVE header holding the real data length. stopRecording
 * clears the flag and joins the thread, so the file is complete when it returns. close stops any
 * recording still running, releases the recorder and rethrows the last write error, if any,
 * exactly once.
 */
package bralelix.renvivex.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import bralelix.renvivex.MainService;
import timber.log.Timber;

/**
 * Records the microphone into MainService's temporary recording file, from which the voice
 * broadcast uploads it. The audio is 16-bit mono PCM in a RIFF/WAVE container (no native MP3
 * encoder is available), written by a background thread between startRecording and
 * stopRecording.
 */
public class MicController implements Closeable {

    /**
     * Every WAV header field and the pacing in writeAudio are derived from this rate.
     */
    public static final int SAMPLE_RATE = 22050;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNELS = 1;
    private static final int BYTES_PER_SAMPLE = 2;
    /**
     * The fixed size of a plain PCM RIFF header, which the writer reserves at the start of the
     * file and overwrites at the end.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private final Context mContext;
    private final String mFilePath;
    private AudioRecord mAudioRecord;
    private Thread mRecordingThread;
    /**
     * Written by the caller's thread and read in the worker's loop, so it must be volatile for the
     * worker to see the stop.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Set by the worker thread when writing fails and read by close on another thread.
     */
    private volatile IOException mWriteError;

    public MicController(Context context) {
        // Keeps the application context when there is one, so the controller does not hold on to
        // the caller's context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Sets up the recording file only if MainService has none yet; if it still has none
        // afterwards, mFilePath stays null and startRecording refuses to run.
        if (MainService.getTempAudioFilePath() == null) {
            MainService.setupFilesForAudioRecording(mContext);
        }
        mFilePath = MainService.getTempAudioFilePath();
    }

    /**
     * Starts recording on a background thread. Does nothing if already recording; logs and
     * returns if the microphone or the file is unavailable.
     */
    public void startRecording() {
        if (mIsRecording) return;
        if (mFilePath == null) {
            Timber.e("startRecording: no file to record to");
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // SAMPLE_RATE * 2 / 10 = 4410 bytes, which is 100 ms of audio; the platform minimum is
        // used instead when it is larger.
        int bufferSize = Math.max(minBufferSize, SAMPLE_RATE * BYTES_PER_SAMPLE / 10);
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                    AUDIO_FORMAT, bufferSize);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Timber.e("startRecording: AudioRecord could not be initialized");
                releaseRecorder();
                return;
            }
            mAudioRecord.startRecording();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            Timber.e(e, "startRecording: cannot record from the microphone");
            releaseRecorder();
            return;
        }
        // Cleared before the thread starts, so an error from an earlier recording is not reported
        // again.
        mWriteError = null;
        mIsRecording = true;
        // The thread gets its own reference, so it keeps reading the same recorder even after the
        // field is cleared by releaseRecorder.
        final AudioRecord audioRecord = mAudioRecord;
        // With the 4410-byte buffer this gives 2205 samples, about 100 ms, per read.
        final int samplesPerRead = bufferSize / BYTES_PER_SAMPLE;
        mRecordingThread = new Thread(() -> writeAudio(audioRecord, samplesPerRead), "MicController");
        mRecordingThread.start();
    }

    private void writeAudio(AudioRecord audioRecord, int samplesPerRead) {
        short[] samples = new short[samplesPerRead];
        byte[] bytes = new byte[samplesPerRead * BYTES_PER_SAMPLE];
        long totalSamples = 0;
        long startTime = SystemClock.elapsedRealtime();
        try (RandomAccessFile file = new RandomAccessFile(new File(mFilePath), "rw")) {
            // Truncates any earlier recording, so a short new one leaves no old audio behind.
            file.setLength(0);
            file.write(new byte[WAV_HEADER_SIZE]); // filled in once the length is known
            while (mIsRecording) {
                int read = audioRecord.read(samples, 0, samples.length);
                // AudioRecord reports errors as negative codes, and any such code ends the
                // recording.
                if (read < 0) {
                    Timber.e("writeAudio: AudioRecord read error %d", read);
                    break;
                }
                for (int i = 0; i < read; i++) {
                    // Little-endian, as WAV requires: the sample 0x1234 becomes the bytes 0x34,
                    // 0x12.
                    bytes[2 * i] = (byte) (samples[i] & 0xff);
                    bytes[2 * i + 1] = (byte) ((samples[i] >> 8) & 0xff);
                }
                file.write(bytes, 0, read * BYTES_PER_SAMPLE);
                totalSamples += read;
                // A source that answers faster than real time must not produce more audio than
                // the time recorded.
                long aheadMs = totalSamples * 1000 / SAMPLE_RATE - (SystemClock.elapsedRealtime() - startTime);
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
            }
            // Only now is the data length known, so the writer goes back and overwrites the zeroed
            // header.
            file.seek(0);
            file.write(wavHeader(totalSamples * BYTES_PER_SAMPLE));
        } catch (IOException e) {
            Timber.e(e, "writeAudio: cannot write %s", mFilePath);
            mWriteError = e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the worker thread can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the microphone and waits until the file is complete.
     */
    public void stopRecording() throws InterruptedException {
        // Clearing the flag ends the worker's loop after its current read.
        mIsRecording = false;
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                Timber.e(e, "stopRecording: recorder was not recording");
            }
        }
        if (mRecordingThread != null) {
            // Waits for the worker to write the header and close the file, so the file is complete
            // once this returns.
            mRecordingThread.join();
            mRecordingThread = null;
        }
    }

    /**
     * Releases the microphone. The recorded file is kept for the upload. Throws when the file
     * could not be written.
     */
    @Override
    public void close() throws IOException {
        // Lets close be used on its own; an interruption while waiting is passed on through the
        // thread's interrupt flag.
        if (mIsRecording) {
            try {
                stopRecording();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        releaseRecorder();
        // The error is cleared before it is thrown, so a second close does not throw it again.
        if (mWriteError != null) {
            IOException error = mWriteError;
            mWriteError = null;
            throw error;
        }
    }

    private void releaseRecorder() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    /**
     * dataLength is the PCM byte count. For 1 s that is 22050 * 2 = 44100 bytes, giving a RIFF
     * size of 44136 and a byte rate of 44100.
     */
    private static byte[] wavHeader(long dataLength) {
        int byteRate = SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE;
        byte[] header = new byte[WAV_HEADER_SIZE];
        writeAscii(header, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        writeIntLE(header, 4, (int) (dataLength + WAV_HEADER_SIZE - 8));
        writeAscii(header, 8, "WAVE");
        writeAscii(header, 12, "fmt ");
        writeIntLE(header, 16, 16);                       // fmt chunk size
        writeShortLE(header, 20, 1);                      // PCM
        writeShortLE(header, 22, CHANNELS);
        writeIntLE(header, 24, SAMPLE_RATE);
        writeIntLE(header, 28, byteRate);
        writeShortLE(header, 32, CHANNELS * BYTES_PER_SAMPLE); // block align
        writeShortLE(header, 34, 8 * BYTES_PER_SAMPLE);        // bits per sample
        writeAscii(header, 36, "data");
        writeIntLE(header, 40, (int) dataLength);
        return header;
    }

    private static void writeAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) b[offset + i] = (byte) s.charAt(i);
    }

    /**
     * Byte i takes bits 8i to 8i+7, so 16 is written as 0x10, 0, 0, 0.
     */
    private static void writeIntLE(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) b[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
    }

    /**
     * Two-byte little-endian form of the header's 16-bit fields.
     */
    private static void writeShortLE(byte[] b, int offset, int value) {
        b[offset] = (byte) (value & 0xff);
        b[offset + 1] = (byte) ((value >> 8) & 0xff);
    }
}
