// Stand-in for Google Cloud Messaging (OneoffTask), which is not served: runs once, at the start
// of its execution window.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    private final long mWindowStartSeconds;

    private OneoffTask(Builder builder) {
        super(builder);
        mWindowStartSeconds = builder.windowStartSeconds;
    }

    @Override
    long firstDelayMillis() {
        return mWindowStartSeconds * 1000L;
    }

    public static class Builder extends Task.Builder<Builder> {
        long windowStartSeconds;

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            if (windowStartDelaySeconds < 0 || windowEndDelaySeconds < windowStartDelaySeconds) {
                throw new IllegalArgumentException("Bad execution window");
            }
            windowStartSeconds = windowStartDelaySeconds;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
