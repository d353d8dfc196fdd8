// Stand-in for Firebase Storage (ListResult), which is not served.
package com.google.firebase.storage;

import java.util.Collections;
import java.util.List;

public final class ListResult {
    private final List<StorageReference> mItems;

    ListResult(List<StorageReference> items) {
        mItems = Collections.unmodifiableList(items);
    }

    public List<StorageReference> getItems() {
        return mItems;
    }
}
