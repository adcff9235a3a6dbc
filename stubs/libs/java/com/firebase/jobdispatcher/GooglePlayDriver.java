// Stand-in for Firebase JobDispatcher's GooglePlayDriver (not served by any registry here; the real one hands jobs
// to the Play services app): it runs each job in this process, on the main thread, at the latest second of its
// trigger's window.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(Job job, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                job.service.getDeclaredConstructor().newInstance().start(this, job);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }, delayMillis);
    }

    Context getContext() {
        return context;
    }
}
