// Stand-in for Play Core (com.google.android.play.core.tasks.OnCompleteListener), which is not served.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
