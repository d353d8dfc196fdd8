// Stand-in for Google Cloud Messaging (PeriodicTask), which is not served: runs once every period.
package com.google.android.gms.gcm;

/**
 * First runs after one full period, with no flex window, unlike the real PeriodicTask.
 */
public class PeriodicTask extends Task {
    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder);
        if (builder.periodSeconds <= 0) throw new IllegalArgumentException("Must provide a period");
        periodSeconds = builder.periodSeconds;
    }

    @Override
    long firstDelayMillis() {
        return periodSeconds * 1000L;
    }

    public static class Builder extends Task.Builder<Builder> {
        long periodSeconds;

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        @Override
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
