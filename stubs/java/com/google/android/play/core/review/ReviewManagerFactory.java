// Stand-in for Play Core review (ReviewManagerFactory), which is not served. The review flow
// succeeds at once and shows nothing, as Play does when it decides not to show the dialog.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                Task<ReviewInfo> task = new Task<>();
                task.setResult(new ReviewInfo());
                return task;
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Task<Void> task = new Task<>();
                if (reviewInfo == null) task.setException(new IllegalArgumentException("No ReviewInfo"));
                else task.setResult(null);
                return task;
            }
        };
    }
}
