/*
 * One-time WorkManager job constrained to charging: scheduleSelf replaces any pending copy by tag,
 * WorkManager holds it until the device charges, and doWork then calls
 * AutoSyncPrefs.runAutosyncIfNeeded. AutosyncMonitorJob enqueues it when autosync is due but its
 * conditions are unmet.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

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
 * One-time job that runs once the device is charging and then runs autosync if needed.
 */
public class WaitForChargerJob extends Worker {
    static void scheduleSelf() {
        AppLog.debug("{}.scheduleSelf", "WaitForChargerJob");
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    WorkRequest workRequest = new OneTimeWorkRequest.Builder(WaitForChargerJob.class)
			    .addTag("WaitForChargerJob")
			    .setConstraints(new Constraints.Builder().setRequiresCharging(true).build())
			    .build();
	    // Cancelling first leaves a single pending wait job, so repeated hourly calls from the
	    // monitor job do not queue several.
	    workManager.cancelAllWorkByTag("WaitForChargerJob");
	    workManager.enqueue(workRequest);
    }

    static void unscheduleSelf() {
        AppLog.debug("{}.unscheduleSelf", "WaitForChargerJob");

	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.cancelAllWorkByTag("WaitForChargerJob");
    }

	@Override
	public Result doWork() {
		AppLog.debug("{}.doWork - enter", "WaitForChargerJob");

		// Autosync is not forced: runAutosyncIfNeeded decides again, and the job reports success
		// either way.
		AutoSyncPrefs.runAutosyncIfNeeded();

		AppLog.debug("{}.doWork - exit", "WaitForChargerJob");
		return Result.success();
	}

	public WaitForChargerJob(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
