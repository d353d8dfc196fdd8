// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.Task), which is not served: a
// task names the GcmTaskService to run and a tag. The persistence setting is kept but the
// stand-in does not survive a restart.
package com.google.android.gms.gcm;

public abstract class Task {
    final String serviceName;
    final String tag;
    final boolean updateCurrent;
    final boolean persisted;

    Task(Builder<?> builder) {
        if (builder.serviceName == null) throw new IllegalArgumentException("Must provide a service");
        if (builder.tag == null) throw new IllegalArgumentException("Must provide a tag");
        serviceName = builder.serviceName;
        tag = builder.tag;
        updateCurrent = builder.updateCurrent;
        persisted = builder.persisted;
    }

    public String getTag() {
        return tag;
    }

    /** Milliseconds from scheduling to the first run. */
    abstract long firstDelayMillis();

    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        String serviceName;
        String tag;
        boolean updateCurrent;
        boolean persisted;

        public B setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return (B) this;
        }

        public B setTag(String tag) {
            this.tag = tag;
            return (B) this;
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return (B) this;
        }

        public B setPersisted(boolean persisted) {
            this.persisted = persisted;
            return (B) this;
        }

        public abstract Task build();
    }

    static String key(String serviceName, String tag) {
        return serviceName + "/" + tag;
    }
}
