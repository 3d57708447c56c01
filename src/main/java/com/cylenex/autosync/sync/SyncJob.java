/*
 * WorkManager worker shared by several sync jobs. The tags on the running request pick the sync to
 * start, checked in the order AutosyncJob, RetrySyncJob, InstantUploadJob, so the first matching
 * tag wins. A request with none of these tags does nothing, and every run reports success.
 */
package com.cylenex.autosync.sync;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylenex.sync.app.BaseSyncService;

import java.util.Set;

import tt.AppLog;
import androidx.annotation.NonNull;

public class SyncJob extends Worker {
	@Override
	public Result doWork() {
		AppLog.debug("SyncJob.doWork");

		Set<String> tags = getTags();

		if (tags.contains("AutosyncJob")) {
			BaseSyncService.startSync(SyncMode.NORMAL_SYNC);
		} else if (tags.contains("RetrySyncJob")) {
			BaseSyncService.requestSync(SyncMode.MANUAL_SYNC, -1);
		} else if (tags.contains("InstantUploadJob")) {
			BaseSyncService.startSync(SyncMode.INSTANT_UPLOAD_SYNC);
		}

		return Result.success();
	}

	public SyncJob(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
		super(context, workerParameters);
	}
}
