// Stand-in for Firebase Storage (FirebaseStorage), which is not served. It is a small client of a
// storage server over HTTP (see StorageHttp for the protocol). The server's base URL is the system
// property "renvivex.storage.url"; without it, the public address of the bucket,
// "https://storage.googleapis.com/<bucket>".
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    public static final String URL_PROPERTY = "renvivex.storage.url";
    private static final String DEFAULT_HOST = "https://storage.googleapis.com/";
    private static final Map<String, FirebaseStorage> INSTANCES = new HashMap<>();

    final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /** url is the bucket, e.g. "gs://my-bucket". */
    public static synchronized FirebaseStorage getInstance(String url) {
        String bucket = url.startsWith("gs://") ? url.substring("gs://".length()) : url;
        while (bucket.endsWith("/")) bucket = bucket.substring(0, bucket.length() - 1);
        if (bucket.isEmpty()) throw new IllegalArgumentException("No bucket in " + url);
        FirebaseStorage storage = INSTANCES.get(bucket);
        if (storage == null) {
            storage = new FirebaseStorage(bucket);
            INSTANCES.put(bucket, storage);
        }
        return storage;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Read on every request, so a test may set the property late. */
    String baseUrl() {
        String base = System.getProperty(URL_PROPERTY);
        if (base == null || base.isEmpty()) base = DEFAULT_HOST + bucket;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }
}
