// Part of the Firebase Storage stand-in: the HTTP protocol spoken with the storage server.
//   PUT    {base}/{path}        body = the object's bytes; 2xx when stored
//   GET    {base}/{path}        the object's bytes; 404 if absent
//   GET    {base}/{dir}/?list   the objects directly under dir, one full path per line
//   DELETE {base}/{path}        removes the object; 404 if absent
// The download URL of an object is {base}/{path}. Work runs on a pool of daemon threads.
package com.google.firebase.storage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class StorageHttp {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "standin-storage");
        thread.setDaemon(true);
        return thread;
    });

    private StorageHttp() {
    }

    static void run(Runnable work) {
        POOL.execute(work);
    }

    static String url(String base, String path) {
        StringBuilder url = new StringBuilder(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) url.append('/').append(encodeSegment(segment));
        }
        return url.toString();
    }

    static void put(String base, String path, InputStream body) throws IOException {
        // The whole body is read into memory first so setFixedLengthStreamingMode gets its exact
        // size; a large upload needs that much heap, and nothing is resumed after a failure.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = body.read(buffer)) != -1) bytes.write(buffer, 0, n);
        HttpURLConnection connection = open(url(base, path), "PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setFixedLengthStreamingMode(bytes.size());
        try {
            try (OutputStream out = connection.getOutputStream()) {
                bytes.writeTo(out);
            }
            check(connection, "PUT", path);
        } finally {
            connection.disconnect();
        }
    }

    /** Full paths of the objects directly under dir; none when the server has no such dir. */
    static List<String> list(String base, String dir) throws IOException {
        HttpURLConnection connection = open(url(base, dir) + "/?list", "GET");
        try {
            List<String> paths = new ArrayList<>();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) return paths;
            check(connection, "LIST", dir);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) paths.add(line);
                }
            }
            return paths;
        } finally {
            connection.disconnect();
        }
    }

    static void delete(String base, String path) throws IOException {
        HttpURLConnection connection = open(url(base, path), "DELETE");
        try {
            check(connection, "DELETE", path);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        return connection;
    }

    private static void check(HttpURLConnection connection, String what, String path) throws IOException {
        int code = connection.getResponseCode();
        // A 404 surfaces as FileNotFoundException and any other non-2xx code as IOException, not
        // as Firebase's StorageException with an error code.
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException("Object does not exist: " + path);
        }
        if (code < 200 || code >= 300) {
            InputStream error = connection.getErrorStream();
            String detail = "";
            if (error != null) {
                try (InputStream in = error) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1 && bytes.size() < 4096) bytes.write(buffer, 0, n);
                    detail = ": " + bytes.toString("UTF-8");
                }
            }
            throw new IOException(what + " " + path + " answered " + code + detail);
        }
    }

    /** Percent-encodes all but RFC 3986 unreserved characters and '@'. */
    private static String encodeSegment(String segment) {
        StringBuilder out = new StringBuilder();
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~' || c == '@') {
                out.append((char) c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return out.toString();
    }
}
