/*
 * Serves the app's audio over HTTP so renderers can fetch it by URL. serve strips the leading
 * slash, fileFor maps the name without its extension to a file, and mimeType picks the content
 * type from the extension. The constructor starts listening, so constructing the object is enough
 * to make it reachable. A name that maps to nothing, or to a path that is not a regular file, gets
 * 404, and a file that cannot be opened gets 500.
 */
package org.evvizo.model.cling;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainService;
import bralelix.renvivex.backend2.toneApi.model.Tone;

import fi.iki.elonen.NanoHTTPD;

import timber.log.Timber;

/**
 * The local HTTP server the speakers fetch the app's audio from:
 * /Voice<ext> is the recorded or synthesized voice (MainService.getTempAudioFilePath()) and
 * /<toneId><ext> the file of the tone with that id in the database.
 */
public class MediaServer extends NanoHTTPD {

    private static final String TAG = "MediaServer";
    private final Context mContext;
    private final String mHost;

    /**
     * Port 0 takes any free port; getAddress tells which one.
     */
    public MediaServer(Context context, String host, int port) throws IOException {
        // The server binds to this host, so getAddress reports the same host the speakers must
        // reach.
        super(host, port);
        // Keeps the application context rather than the caller's, so the server does not hold on
        // to an Activity.
        mContext = context.getApplicationContext();
        mHost = host;
        // Passing true makes the listener a daemon thread, so it does not keep the process alive.
        // SOCKET_READ_TIMEOUT is NanoHTTPD's default read timeout.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        Timber.d("Media server at %s", getAddress());
    }

    /**
     * "host:port", e.g. "192.168.1.20:41234".
     */
    public String getAddress() {
        // getListeningPort gives the port actually bound, which differs from the constructor
        // argument when that was 0.
        return mHost + ":" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String name = session.getUri().startsWith("/") ? session.getUri().substring(1) : session.getUri();
        File file = fileFor(name);
        if (file == null || !file.isFile()) {
            Timber.w("serve: nothing at %s", session.getUri());
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            Timber.d("serve: %s from %s", session.getUri(), file.getAbsolutePath());
            // The file length is given as the response length, and the file is streamed rather
            // than read into memory.
            return newFixedLengthResponse(Response.Status.OK, mimeType(name), new FileInputStream(file), file.length());
        } catch (IOException e) {
            Timber.e(e, "serve: ");
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Cannot read file");
        }
    }

    private File fileFor(String name) {
        int dot = name.lastIndexOf('.');
        // The extension is dropped only for the lookup, so /Voice.mp3 and /Voice.wav serve the
        // same file and differ only in MIME type.
        String base = dot < 0 ? name : name.substring(0, dot);
        if (base.equals(MainService.VOICE_FILE_STRING_ID)) {
            // Null while no voice file path is set; serve turns that into 404.
            return MainService.getTempAudioFilePath() == null ? null : new File(MainService.getTempAudioFilePath());
        }
        // Only all-digit names are looked up as tone ids, e.g. /12.mp3 reads tone 12 from the
        // database.
        if (!base.isEmpty() && base.matches("\\d+")) {
            Tone tone = Database.getInstance(mContext).getToneById(Long.parseLong(base));
            if (tone != null && tone.getFileName() != null) {
                return new File(tone.getFileName());
            }
        }
        return null;
    }

    private static String mimeType(String name) {
        // Without a dot, lastIndexOf gives -1 and the whole name becomes the extension, e.g. "12"
        // yields "12", which falls to the default branch.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "wav":
                return "audio/wav";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m4a":
            case "mp4":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "flac":
                return "audio/flac";
            default:
                // Falls back to NanoHTTPD's own extension table, then to a generic binary type.
                String mime = getMimeTypeForFile(name);
                return mime != null ? mime : "application/octet-stream";
        }
    }
}
