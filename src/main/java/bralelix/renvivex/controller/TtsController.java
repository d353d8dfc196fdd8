/*
 * Holds one shared TextToSpeech engine and tracks when it has finished starting. getInstance
 * creates it lazily, and the engine reports back through onInit, which sets the ready flag and
 * calls a waiting listener. setOnEngineInitilized calls the listener at once if the engine is
 * ready, or stores it until onInit. shutdown releases the engine and clears the instance so the
 * next getInstance builds a new one.
 */
package bralelix.renvivex.controller;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import timber.log.Timber;

public class TtsController implements TextToSpeech.OnInitListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * True from the first getInstance until shutdown; says an instance exists, not that the engine
     * is ready.
     */
    public static boolean isInitialized;
    private boolean isTTSEngineInitialized;
    private OnEngineInitListener mEngineInitListener;
    private final TextToSpeech mTtsEngine;

    private static TtsController mInstance;

    /**
     * Passing this as the listener means onInit arrives later, after the constructor returns.
     */
    private TtsController(Context context) {
        this.mTtsEngine = new TextToSpeech(context, this);
    }

    public static synchronized TtsController getInstance(Context context) {
        if (null != mInstance) {
            return mInstance;
        }

        mInstance = new TtsController(context);
        isInitialized = true;
        return mInstance;
    }

    @Override
    public void onInit(int status) {

        // A failed start leaves the flag false and any stored listener uncalled.
        if (TextToSpeech.SUCCESS == status) {

            this.isTTSEngineInitialized = true;

            if (null != this.mEngineInitListener) {
                this.mEngineInitListener.onInitialized(status);
            }
            Timber.d("Speech engine set up successfully");
        }

    }

    public boolean isTTSEngineInitialized() {
        return isTTSEngineInitialized;
    }

    public void shutdown() {
        // The engine is shut down even when it failed to start or is speaking, so the instance
        // never keeps it and its context.
        if (mTtsEngine == null) {
            Timber.d("shutdown: Could not shutdown!");
            return;
        }
        mTtsEngine.shutdown();
        mInstance = null;
        isInitialized = false;
        Timber.d("shutdown: Shut down engine!");
    }

    public TextToSpeech getTtsEngine() {
        return this.mTtsEngine;
    }

    /**
     * Only one listener is stored; a later call before onInit replaces an earlier one.
     */
    public void setOnEngineInitilized(OnEngineInitListener pEngineInitListener) {
        if (isTTSEngineInitialized()) {
            pEngineInitListener.onInitialized(TextToSpeech.SUCCESS);
        } else {
            this.mEngineInitListener = pEngineInitListener;
        }
    }

    public interface OnEngineInitListener {
        void onInitialized(int pStatus);
    }
}
