// Stand-in for Play Core review (ReviewInfo), which is not served: an opaque token for one flow.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
