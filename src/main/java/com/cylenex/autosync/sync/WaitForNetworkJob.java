package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tt.AppGlobals;
import tt.AppLog;
import tt.JobConstraints;
import tt.JobRequest;
import tt.NeverNull;
import tt.OneTimeJobRequest;

/*
 * One-time jobs that run once any network or an unmetered network is available and then run
 * autosync if needed.
 */
public class WaitForNetworkJob extends Worker {
    /**
     * Two requests share this worker class and differ only by tag and required network type.
     */
    static void scheduleSelf() {
        AppLog.debug("{}.scheduleSelf", "WaitForNetworkJob");
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());

	    JobRequest workRequest = new OneTimeJobRequest.Builder(WaitForNetworkJob.class)
			    .addTag("WaitForAnyNetwork")
			    .setConstraints(new JobConstraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
			    .build();
	    workManager.a("WaitForAnyNetwork");
	    workManager.c(workRequest);

	    // Once an unmetered network is up, both requests may run, each calling
	    // runAutosyncIfNeeded().
	    workRequest = new OneTimeJobRequest.Builder(WaitForNetworkJob.class)
			    .addTag("WaitForUnmeteredNetwork")
			    .setConstraints(new JobConstraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
			    .build();
	    workManager.a("WaitForUnmeteredNetwork");
	    workManager.c(workRequest);
    }

    /**
     * Both tags must be handled here, since either request may still be pending.
     */
    static void unscheduleSelf() {
        AppLog.debug("{}.unscheduleSelf", "WaitForNetworkJob");

	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
        workManager.a("WaitForAnyNetwork");
        workManager.a("WaitForUnmeteredNetwork");
    }

	@Override
	public Result doWork() {
		AppLog.debug("{}.doWork - enter", "WaitForNetworkJob");
		AutoSyncPrefs.runAutosyncIfNeeded();

		AppLog.debug("{}.doWork - exit", "WaitForNetworkJob");
		return Result.c();
	}

	public WaitForNetworkJob(@NeverNull Context context, @NeverNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
