/*
 * Enqueues two one-time runs of the same worker, one held until any network is connected and one
 * until an unmetered network is. Each request has its own tag, so scheduleSelf can replace both
 * and unscheduleSelf can cancel both. Each run calls AutoSyncPrefs.runAutosyncIfNeeded to decide
 * whether a sync is needed now that a network is available.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import tt.AppGlobals;
import tt.AppLog;
import androidx.work.Constraints;
import androidx.work.WorkRequest;
import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;

/*
 * One-time jobs that run once any network or an unmetered network is available and then run
 * autosync if needed.
 */
public class WaitForNetworkJob extends Worker {
    static void scheduleSelf() {
        AppLog.debug("{}.scheduleSelf", "WaitForNetworkJob");
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());

	    // A connected metered network releases this request first; the unmetered request stays
	    // queued and runs the check again when an unmetered network appears, even after this one
	    // has run.
	    WorkRequest workRequest = new OneTimeWorkRequest.Builder(WaitForNetworkJob.class)
			    .addTag("WaitForAnyNetwork")
			    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
			    .build();
	    workManager.cancelAllWorkByTag("WaitForAnyNetwork");
	    workManager.enqueue(workRequest);

	    workRequest = new OneTimeWorkRequest.Builder(WaitForNetworkJob.class)
			    .addTag("WaitForUnmeteredNetwork")
			    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build())
			    .build();
	    workManager.cancelAllWorkByTag("WaitForUnmeteredNetwork");
	    workManager.enqueue(workRequest);
    }

    static void unscheduleSelf() {
        AppLog.debug("{}.unscheduleSelf", "WaitForNetworkJob");

	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
        workManager.cancelAllWorkByTag("WaitForAnyNetwork");
        workManager.cancelAllWorkByTag("WaitForUnmeteredNetwork");
    }

	/**
	 * doWork does not look at its tags, so both requests run the same check.
	 */
	@Override
	public Result doWork() {
		AppLog.debug("{}.doWork - enter", "WaitForNetworkJob");
		AutoSyncPrefs.runAutosyncIfNeeded();

		AppLog.debug("{}.doWork - exit", "WaitForNetworkJob");
		return Result.success();
	}

	public WaitForNetworkJob(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
