// Stand-in for rxbinding2's SearchViewQueryTextEvent (appcompat flavour), over the AndroidX SearchView.
package com.jakewharton.rxbinding2.support.v7.widget;

import androidx.annotation.NonNull;

public final class SearchViewQueryTextEvent {
    private final CharSequence queryText;

    SearchViewQueryTextEvent(@NonNull CharSequence queryText) {
        this.queryText = queryText;
    }

    @NonNull
    public CharSequence queryText() {
        return queryText;
    }
}
