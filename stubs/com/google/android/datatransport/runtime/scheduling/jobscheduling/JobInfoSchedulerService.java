/*
 * Stands for Google datatransport's upload JobService: each job runs the uploader, which here has no
 * backend to send to, so the job is finished at once from a worker thread (TaskDispatcher kind 7).
 * a counts the jobs started.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.task.TaskDispatcher;

public class JobInfoSchedulerService extends JobService {
    public static int a;

    @Override
    public boolean onStartJob(JobParameters params) {
        a++;
        new Thread(new TaskDispatcher(7, this, params), "datatransport-upload").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
