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
 * Hourly periodic job that runs autosync when it is due and, if the sync conditions are not met,
 * schedules the charger and network wait jobs.
 */
public class AutosyncMonitorJob extends Worker {
    static void scheduleSelf() {
        AppLog.debug("{}.scheduleSelf", "AutosyncMonitorJob");
	    // Unlike AppStarterJob there is no initial delay, so the first run may come right after
	    // scheduling.
	    JobRequest workRequest = new PeriodicJobRequest.Builder(AutosyncMonitorJob.class, 60L, TimeUnit.MINUTES)
			    .addTag("AutosyncMonitorJob")
			    .build();
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.a("AutosyncMonitorJob");
	    workManager.c(workRequest);
    }

    static void unscheduleSelf() {
        AppLog.debug("{}.unscheduleSelf", "AutosyncMonitorJob");
	    WorkManager workManager = WorkManager.getInstance(AppGlobals.getContext());
	    workManager.a("AutosyncMonitorJob");
    }

	@Override
	public Result doWork() {
		AppLog.debug("{}.doWork - enter", "AutosyncMonitorJob");

		// Nothing happens unless autosync is due.
		if (AutoSyncPrefs.isAutosyncDue()) {
			AutoSyncPrefs.runAutosyncIfNeeded();

			// The charger and network wait jobs are scheduled only when the conditions are still
			// unmet after runAutosyncIfNeeded().
			if (!AutoSyncPrefs.areConditionsMet()) {
				WaitForChargerJob.scheduleSelf();
				WaitForNetworkJob.scheduleSelf();
			}
		}

		AppLog.debug("{}.doWork - exit", "AutosyncMonitorJob");
		return Result.c();
	}

	public AutosyncMonitorJob(@NeverNull Context context, @NeverNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
