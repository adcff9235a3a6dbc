// Stand-in for Firebase JobDispatcher's JobService (not served by any registry here): only the members this app calls.
// GooglePlayDriver creates the service in this process and starts the job; a job finished with needsReschedule
// runs again after 30 s, the library's default backoff.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    private GooglePlayDriver driver;

    void start(GooglePlayDriver driver, Job job) {
        this.driver = driver;
        attachBaseContext(driver.getContext());
        onCreate();
        onStartJob(job);
    }

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            driver.schedule((Job) job, 30_000L);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
