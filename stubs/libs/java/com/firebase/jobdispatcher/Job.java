// Stand-in for Firebase JobDispatcher's Job (not served by any registry here): only the members this app calls.
// Jobs are one-shot here, and a tag names nothing that is looked up.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {
    final Class<? extends JobService> service;
    final Trigger trigger;
    private final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        trigger = builder.trigger;
        extras = builder.extras;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private Trigger trigger = Trigger.NOW;
        private Bundle extras;

        public Builder setTag(String tag) {
            return this;
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
