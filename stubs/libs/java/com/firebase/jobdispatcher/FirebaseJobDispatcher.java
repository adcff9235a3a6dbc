// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (not served by any registry here): only the members
// this app calls. Jobs run in this process through GooglePlayDriver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job, job.trigger.latestSeconds * 1000L);
    }
}
