package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import tt.AppGlobals;
import tt.AppLog;
import tt.JobRequest;
import tt.NeverNull;
import tt.PeriodicJobRequest;

/*
 * Hourly periodic job; its work itself only logs.
 */
public class AppStarterJob extends Worker {
    public static void scheduleSelf() {
        AppLog.debug("{}.scheduleSelf", "AppStarterJob");
	    // Runs every 60 minutes, and the initial delay puts the first run an hour after
	    // scheduling, not immediately.
	    JobRequest workRequest = new PeriodicJobRequest.Builder(AppStarterJob.class, 60L, TimeUnit.MINUTES)
			    .setInitialDelay(60, TimeUnit.MINUTES)
			    .addTag("AppStarterJob")
			    .build();
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.a("AppStarterJob");
	    workManager.c(workRequest);
    }

    static void unscheduleSelf() {
        AppLog.debug("{}.unscheduleSelf", "AppStarterJob");
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.a("AppStarterJob");
    }

	@Override
	public Result doWork() {
        AppLog.debug("{}.doWork", "AppStarterJob");

		return Result.c();
	}

	public AppStarterJob(@NeverNull Context context, @NeverNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
