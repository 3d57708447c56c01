/*
 * Hourly WorkManager job that checks AutoSyncPrefs: when autosync is due it runs it if needed, and
 * if the sync conditions are still unmet it enqueues WaitForChargerJob and WaitForNetworkJob so
 * autosync is tried again once the device charges or a network arrives. scheduleSelf and
 * unscheduleSelf manage the job by its tag.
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
 * Hourly periodic job that runs autosync when it is due and, if the sync conditions are not met,
 * schedules the charger and network wait jobs.
 */
public class AutosyncMonitorJob extends Worker {
    static void scheduleSelf() {
        AppLog.debug("{}.scheduleSelf", "AutosyncMonitorJob");
	    // Unlike AppStarterJob, no initial delay is set, so WorkManager may run the first period
	    // soon after enqueueing.
	    WorkRequest workRequest = new PeriodicWorkRequest.Builder(AutosyncMonitorJob.class, 60L, TimeUnit.MINUTES)
			    .addTag("AutosyncMonitorJob")
			    .build();
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.cancelAllWorkByTag("AutosyncMonitorJob");
	    workManager.enqueue(workRequest);
    }

    static void unscheduleSelf() {
        AppLog.debug("{}.unscheduleSelf", "AutosyncMonitorJob");
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.cancelAllWorkByTag("AutosyncMonitorJob");
    }

	@Override
	public Result doWork() {
		AppLog.debug("{}.doWork - enter", "AutosyncMonitorJob");

		if (AutoSyncPrefs.isAutosyncDue()) {
			AutoSyncPrefs.runAutosyncIfNeeded();

			// Conditions are checked after the attempt, so the wait jobs are scheduled only when
			// autosync was due and its conditions are unmet; each scheduleSelf cancels its earlier
			// job, so hourly repeats do not pile them up.
			if (!AutoSyncPrefs.areConditionsMet()) {
				WaitForChargerJob.scheduleSelf();
				WaitForNetworkJob.scheduleSelf();
			}
		}

		AppLog.debug("{}.doWork - exit", "AutosyncMonitorJob");
		return Result.success();
	}

	public AutosyncMonitorJob(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
