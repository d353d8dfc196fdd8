/*
 * Exposes static native MP3 encoding calls backed by the libmp3lame library, which is loaded when
 * the class is first initialized.
 */
package quanoren.co.lamelibrary;

public class Mp3Encoder {

    static {
        System.loadLibrary("libmp3lame");
    }

    public native static void init(int numChannels, int sampleRate, int bitRate, int mode, int quality);

    public native static int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public native static int flush(byte[] mp3buf);

    public native static void close();
}
