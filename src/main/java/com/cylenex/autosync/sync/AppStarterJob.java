/*
 * Schedules, cancels and runs an hourly WorkManager job tagged AppStarterJob; scheduleSelf
 * replaces any earlier instance of the job, and unscheduleSelf removes it by the same tag.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import tt.AppGlobals;
import tt.AppLog;
import androidx.work.WorkRequest;
import androidx.annotation.NonNull;
import androidx.work.PeriodicWorkRequest;

/*
 * Hourly periodic job; its work itself only logs.
 */
public class AppStarterJob extends Worker {
    public static void scheduleSelf() {
        AppLog.debug("{}.scheduleSelf", "AppStarterJob");
	    // The first run is delayed by a full period, so nothing runs for 60 minutes after
	    // scheduling.
	    WorkRequest workRequest = new PeriodicWorkRequest.Builder(AppStarterJob.class, 60L, TimeUnit.MINUTES)
			    .setInitialDelay(60, TimeUnit.MINUTES)
			    .addTag("AppStarterJob")
			    .build();
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    // Cancelling by tag before enqueueing means repeated calls replace the job instead of
	    // stacking copies.
	    workManager.cancelAllWorkByTag("AppStarterJob");
	    workManager.enqueue(workRequest);
    }

    static void unscheduleSelf() {
        AppLog.debug("{}.unscheduleSelf", "AppStarterJob");
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.cancelAllWorkByTag("AppStarterJob");
    }

	@Override
	public Result doWork() {
        AppLog.debug("{}.doWork", "AppStarterJob");

		return Result.success();
	}

	public AppStarterJob(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
