/*
 * Requests synthesized speech for a piece of text from a TTS web service over OkHttp. It returns
 * the service's reply as a string, or an empty string on any failure. One lazily created instance
 * shares a single HTTP client.
 */
package bralelix.renvivex.networkRequests;

import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;

import bralelix.renvivex.Helpers.Constants;

public class TtsApi {
    private static TtsApi instance;
    private static final String API_KEY = "YOUR_API_KEY";
    OkHttpClient mHttpClient = new OkHttpClient();

    public static TtsApi getInstance() {
        if(instance == null) {
            instance = new TtsApi();
        }

        return instance;
    }

    private TtsApi() {}

    @WorkerThread
    public String getTtsFile(String text, String languageCode, String gender, double rate) {
        Request request = null;
        try {
            // encode the text so it cannot break or extend the query
            String encodedText = text != null ? URLEncoder.encode(text, "UTF-8") : null;
            // The base URL comes from the renvivex.tts.url system property when it is set,
            // otherwise from Constants.backendUrl. Only the text is URL-encoded, so "a b&c"
            // becomes a+b%26c, and a null text appears as null.
            request = new Request.Builder()
                    .url(String.format(System.getProperty("renvivex.tts.url", Constants.backendUrl("https://tts.example/ttsFile")) + "?text=%s&languageCode=%s&gender=%s&apiKey=%s&rate=%s", encodedText, languageCode, gender, API_KEY, rate))
                    .get()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            Response response = mHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                // Gson parses the body as a JSON string, so a quoted reply of "abc" yields abc. A
                // non-2xx status yields an empty string, and so does an IOException.
                return new Gson().fromJson(response.body().string(), String.class);
            } else {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }
}
