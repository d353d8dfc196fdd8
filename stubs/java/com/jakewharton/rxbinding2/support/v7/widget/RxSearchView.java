// Stand-in for rxbinding2's RxSearchView (appcompat flavour), over androidx.appcompat.widget.SearchView.
package com.jakewharton.rxbinding2.support.v7.widget;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;

import io.reactivex.Observable;
import io.reactivex.android.MainThreadDisposable;

public final class RxSearchView {

    private RxSearchView() {
    }

    /**
     * Emits the current query at once, then one event per text change and per submit. Subscribe on
     * the main thread; disposing removes the listener on the main thread.
     */
    @NonNull
    public static Observable<SearchViewQueryTextEvent> queryTextChangeEvents(@NonNull final SearchView view) {
        return Observable.create(emitter -> {
            MainThreadDisposable.verifyMainThread();
            view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (!emitter.isDisposed()) {
                        emitter.onNext(new SearchViewQueryTextEvent(query));
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (!emitter.isDisposed()) {
                        emitter.onNext(new SearchViewQueryTextEvent(newText));
                        return true;
                    }
                    return false;
                }
            });
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    view.setOnQueryTextListener(null);
                }
            });
            emitter.onNext(new SearchViewQueryTextEvent(view.getQuery()));
        });
    }
}
