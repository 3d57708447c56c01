/*
 * Works out, for one folder pair, which files to download, upload, delete locally or delete
 * remotely, by walking the local and remote trees together. syncFolders empties every result
 * collection through reset and then calls computeSyncActionsRecursive. That method lists one
 * folder on each side, indexes both listings by PathKeys.key, runs the download, upload,
 * local-delete and remote-delete passes in that order, and then recurses into the subfolders those
 * passes collected. The passes share linkedPaths and conflictRenames, so a file paired or renamed
 * in an earlier pass is skipped by the passes that check them. Stored SyncItem records decide
 * whether each side changed since the last sync.
 */
package com.cylenex.autosync.sync

import android.content.Context
import android.text.TextUtils
import com.cylenex.autosync.sync.remote.NonFatalRemoteException
import com.cylenex.autosync.sync.remote.RemoteException
import com.cylenex.autosync.syncevent.SyncEventDb
import com.cylenex.syncapp.AppInfo
import com.cylenex.autosync.util.Utils
import com.cylenex.sync.AppSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedMap
import java.util.SortedSet
import java.util.TreeMap
import tt.AppGlobals
import tt.LocalFile
import tt.AppLog as Logger
import com.squareup.phrase.Phrase
import tt.PathKeys
import tt.RemoteEntry
import com.cylenex.autosync.R
import tt.SyncItem

/**
 * Holds the collaborators for a single folder pair. One instance can run syncFolders repeatedly
 * because every call clears the previous results first; callers read the outcome from the public
 * collections.
 */
class SyncAnalysis(
    private val syncEngine: SyncEngine,
    private val folderPair: SyncPair,
    private val syncItemDb: SyncItemDb,
    private val syncEventDb: SyncEventDb
) {
    private val context: Context = AppGlobals.getContext()
    private val syncState = SyncState.getInstance()

    /**
     * Directory entries from every local listing in the current run, keyed by PathKeys.key. They
     * are kept across the whole recursion, and resolveLocalFolder uses them to recover the path
     * spelling that the listing reported.
     */
    private val localDirs = mutableMapOf<String, LocalFile>()
    /**
     * Remote folder entries from every listing in the current run, keyed the same way;
     * resolveRemoteFolder reads them.
     */
    private val remoteDirs = mutableMapOf<String, RemoteEntry>()

    /**
     * Maps the relative name of a local file that was moved aside to the relative name of its
     * conflict copy. The upload pass checks these keys so the same file is not renamed a second
     * time. The key is nullable because localNameOf can return null.
     */
    val conflictRenames: SortedMap<String?, String> = TreeMap()
    /**
     * Remote entries queued for download, including the remote side of every conflict.
     */
    val toDownload = ArrayList<RemoteEntry>()
    /**
     * Local files queued for upload, including every conflict copy created during the run.
     */
    val toUpload = ArrayList<LocalFile>()
    val toDeleteLocal = ArrayList<LocalFile>()
    val toDeleteRemote = ArrayList<RemoteEntry>()
    /**
     * Every subfolder relative name met during the run, ordered descending by case-insensitive
     * comparison. Because the comparator ignores case, names that differ only in letter case are
     * stored as one element.
     */
    val subdirs: SortedSet<String> = sortedSetOf<String>(Comparator { s1, s2 -> s2.compareTo(s1, ignoreCase = true) })

    /**
     * Local paths already paired with a remote file in this run. The download and upload passes
     * check it, as do the two-way delete passes, so a paired file is never queued again.
     */
    private val linkedPaths = HashSet<String>(512)

    @Throws(InterruptedException::class)
    private fun computeDownloads(
        remoteEntries: List<RemoteEntry>,
        dirs: MutableSet<String>,
        localByKey: Map<String, LocalFile>
    ) {
        // Methods that never download skip the pass entirely, so remote-only folders are not added
        // to dirs here.
        if (!folderPair.syncMethod().canDownload()) return

        for (remote in remoteEntries) {
            syncEngine.checkInterrupted()

            val localPath = folderPair.localPathOf(remote.path(), syncItemDb)

            // Files already paired earlier in this run, or excluded on the remote side, are left
            // alone.
            if (linkedPaths.contains(localPath) || folderPair.isRemoteExcluded(localPath)) continue

            val cloudName = syncEngine.cloud().root().name()
            syncState.setStatusMessage(
                Phrase.from(context, R.string.remoteFilesStatus)
                    .put("cloud_name", cloudName)
                    .format()
                    .toString()
            )
            syncState.setStatusPath(remote.path())
            syncState.publish()

            val localName = folderPair.localNameOf(remote.path())

            // A folder whose name contains a slash is recorded as event 502 and left out of dirs,
            // so no recursion happens into it. Other folders are recorded only when localNameOf
            // gives a name.
            if (remote.isFolder()) {
                if (remote.name().contains("/")) {
                    val message = Phrase.from(context, R.string.invalidFolderNameMessage)
                        .put("cloud_name", cloudName)
                        .put("folder_name", remote.name())
                        .format()
                        .toString()
                    syncEventDb.record(folderPair, 502, null, remote.path(), -1, message)
                } else {
                    if (localName != null) {
                        dirs.add(localName)
                    }
                }
                continue
            }

            val localFile = localByKey[PathKeys.key(localPath)]
            // The stored record is looked up by remote parent id and name; null means this remote
            // file has never been synced.
            val syncItem = syncItemDb.findRemote(remote.parentId(), remote.name())

            if (syncItem == null) {
                // This file has not been synced before
                if (localFile == null) {
                    // Remote file with a unique name
                    Logger.debug("New remote file, download {} => {}", remote.path(), localPath)
                    toDownload.add(remote)
                } else if (remote.size() == localFile.size()) {
                    // Same file (assuming it hasn't changed)
                    linkSynced(localFile, remote)
                    // With a delay of zero or less, DOWNLOAD_THEN_DELETE removes the remote copy
                    // as soon as it is linked. A positive delay leaves the deletion to a later
                    // run, through the syncedAt check further down.
                    if (folderPair.syncMethod() == SyncMethod.DOWNLOAD_THEN_DELETE && folderPair.deleteDelayMillis() <= 0) {
                        Logger.debug("Download then delete: mark the remote file to be deleted {}", remote.path())
                        toDeleteRemote.add(remote)
                    }
                } else if (folderPair.syncMethod() == SyncMethod.TWO_WAY) {
                    // We're here because there's a local file with different size; download has higher
                    // priority, so we have to rename the local file
                    Logger.debug(
                        "Same name, different sizes, conflict: {}({} bytes) !=> {} ({} bytes)",
                        localFile.path(), localFile.size(), remote.path(), remote.size()
                    )
                    if (isSameContent(localFile, remote)) {
                        Logger.debug(
                            "False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)",
                            localFile.path(), localFile.size(), remote.path(), remote.size()
                        )
                        linkSynced(localFile, remote)
                    } else {
                        // The local file is renamed on disk before anything is queued. When the
                        // rename fails, neither the download nor the upload of the copy is queued,
                        // so both files stay as they are for this run.
                        val conflictFile = renameToConflictCopy(localFile)
                        if (conflictFile != null) {
                            toDownload.add(remote)
                            toUpload.add(conflictFile)
                            conflictRenames[localName] = folderPair.relativeName(conflictFile.path())
                        }
                    }
                } else {
                    // Sync method == DOWNLOAD_MIRROR or DOWNLOAD_THEN_DELETE
                    if (isSameContent(localFile, remote)) {
                        linkSynced(localFile, remote)
                    } else {
                        // If our local file is different, unconditionally download
                        Logger.debug("Unconditional download {} => {}", remote.path(), localFile.path())
                        toDownload.add(remote)
                    }
                }
                continue
            }

            // Computed once here and reused by the content-hash refresh at the end of the loop.
            val remoteChanged = syncItem.changedRemotely(remote)

            if (folderPair.syncMethod() == SyncMethod.DOWNLOAD_MIRROR) {
                // sync method == DOWNLOAD_MIRROR
                if (remoteChanged || localFile == null || syncItem.changedLocally(localFile)) {
                    if (localFile != null && isSameContent(localFile, remote)) {
                        linkSynced(localFile, remote)
                    } else {
                        // If local has changed or is missing, unconditionally download the remote
                        Logger.debug(
                            "Download mirror: unconditional download {} => {}",
                            remote.path(), folderPair.localRoot() + localName
                        )
                        toDownload.add(remote)
                    }
                }
            } else {
                // sync method == TWO_WAY or DOWNLOAD_THEN_DELETE
                if (remoteChanged) {
                    if (localFile == null) {
                        // File has changed remotely but it no longer exists locally; download the newer version
                        Logger.debug(
                            "Synced before but remote changed, local gone, download again {} => {}",
                            remote.path(), localPath
                        )
                        toDownload.add(remote)
                    } else if (syncItem.changedLocally(localFile)) {
                        // Both our local and the remote file has changed
                        if (folderPair.syncMethod() == SyncMethod.TWO_WAY) {
                            // We're in the business of preserving files so there's a conflict;
                            // rename our local file and then download the remote
                            Logger.debug(
                                "Changes on both sides, conflict: {}({} bytes) !=> {} ({} bytes)",
                                localFile.path(), localFile.size(), remote.path(), remote.size()
                            )
                            // Equal hashes mean both sides made the same edit, so the files are
                            // linked instead of creating a conflict copy.
                            if (isSameContent(localFile, remote)) {
                                Logger.debug(
                                    "False conflict, same file hash: {}({} bytes) <=> {} ({} bytes)",
                                    localFile.path(), localFile.size(), remote.path(), remote.size()
                                )
                                linkSynced(localFile, remote)
                            } else {
                                val conflictFile = renameToConflictCopy(localFile)
                                if (conflictFile != null) {
                                    toDownload.add(remote)
                                    toUpload.add(conflictFile)
                                    conflictRenames[localName] = folderPair.relativeName(conflictFile.path())
                                }
                            }
                        } else {
                            // We don't care; either we already have the same content or we resolve the conflict
                            // by preferring the remote version
                            if (isSameContent(localFile, remote)) {
                                linkSynced(localFile, remote)
                                if (folderPair.syncMethod() == SyncMethod.DOWNLOAD_THEN_DELETE && folderPair.deleteDelayMillis() <= 0) {
                                    Logger.debug("Download then delete: mark the remote file to be deleted {}", remote.path())
                                    toDeleteRemote.add(remote)
                                }
                            } else {
                                Logger.debug("Unconditional download {} => {}", remote.path(), localFile.path())
                                toDownload.add(remote)
                            }
                        }
                    } else {
                        // The local file hasn't changed, remote has
                        if (isSameContent(localFile, remote)) {
                            linkSynced(localFile, remote)
                            if (folderPair.syncMethod() == SyncMethod.DOWNLOAD_THEN_DELETE && folderPair.deleteDelayMillis() <= 0) {
                                Logger.debug("Download then delete: mark the remote file to be deleted {}", remote.path())
                                toDeleteRemote.add(remote)
                            }
                        } else {
                            Logger.debug(
                                "Local hasn't changed, remote changed, download newer version {} => {}",
                                remote.path(), localFile.path()
                            )
                            toDownload.add(remote)
                        }
                    }
                } else if (folderPair.syncMethod() == SyncMethod.DOWNLOAD_THEN_DELETE) {
                    val lastSyncedAt = syncItem.syncedAt()
                    val now = System.currentTimeMillis()
                    val deleteDelay = folderPair.deleteDelayMillis()
                    if (deleteDelay <= 0 || now - lastSyncedAt > deleteDelay) {
                        Logger.debug("Download then delete: mark the remote file to be deleted {}", remote.path())
                        toDeleteRemote.add(remote)
                    }
                }
            }
            // When the remote side counts as unchanged but its hash differs from the stored one,
            // the record takes the current hash and remote state and is saved at once. Later
            // isSameContent and changedRemotely checks then start from it.
            if (!remoteChanged && !TextUtils.equals(syncItem.remoteContentHash(), remote.contentHash())) {
                Logger.info(
                    "Force save remoteContentHash {}: {} => {}",
                    remote.path(), syncItem.remoteContentHash(), remote.contentHash()
                )
                syncItem.setRemoteContentHash(remote.contentHash())
                syncItem.updateRemote(remote)
                syncItemDb.save(syncItem)
            }
        }

        syncState.publish()
    }

    /**
     * Queues local deletions for TWO_WAY and DOWNLOAD_MIRROR only. UPLOAD_THEN_DELETE queues its
     * local deletions in computeUploads instead.
     */
    @Throws(InterruptedException::class)
    private fun computeLocalDeletes(
        localFiles: List<LocalFile>,
        remoteByKey: Map<String, RemoteEntry>
    ) {
        if (folderPair.syncMethod() != SyncMethod.TWO_WAY &&
            folderPair.syncMethod() != SyncMethod.DOWNLOAD_MIRROR
        ) {
            return
        }

        if (folderPair.syncMethod() == SyncMethod.DOWNLOAD_MIRROR) {
            // The mirror branch does not consult linkedPaths. Any local entry, directories
            // included, with no remote entry under the mapped key is deleted.
            for (localFile in localFiles) {
                syncEngine.checkInterrupted()

                val remotePath = folderPair.remotePathOf(localFile.path(), syncItemDb)
                if (remoteByKey[PathKeys.key(remotePath)] == null) {
                    // Delete this local file because the remote version has been removed
                    Logger.debug("Download mirror: unconditional local delete {}", localFile.path())
                    toDeleteLocal.add(localFile)
                    continue
                }
                // A file can be deleted even when its remote counterpart exists, because the
                // download pass would skip a rejected name and the local copy would never be
                // refreshed.
                if (!localFile.isDirectory() &&
                    (folderPair.isNameRejected(localFile.path()) ||
                        folderPair.isNameRejected(remotePath) ||
                        folderPair.hasRejectedName(localFile))
                ) {
                    // Delete because the remote name would be skipped during download
                    Logger.debug("Download mirror: remote name rejected, unconditional local delete {}", localFile.path())
                    toDeleteLocal.add(localFile)
                }
            }
        } else {
            // sync method == TWO_WAY
            for (localFile in localFiles) {
                syncEngine.checkInterrupted()

                // Directories are never deleted by the two-way branch, and files paired in this
                // run have a remote counterpart by definition.
                if (localFile.isDirectory() || linkedPaths.contains(localFile.path())) continue

                // see if remote file exists
                val remotePath = folderPair.remotePathOf(localFile.path(), syncItemDb)
                if (remoteByKey[PathKeys.key(remotePath)] != null) continue

                val syncItem = syncItemDb.findLocal(localFile.parentKey(), localFile.name())
                // Deletion needs a stored record and an unchanged local file. A never-synced or
                // locally edited file is kept instead, and the upload pass has already queued it.
                if (syncItem != null && !syncItem.changedLocally(localFile)) {
                    Logger.debug("It's been synced before, remote gone, local unchanged => delete local {}", localFile.path())
                    toDeleteLocal.add(localFile)
                }
            }
        }
    }

    /**
     * Mirror image of computeLocalDeletes for the remote side, used by TWO_WAY and UPLOAD_MIRROR.
     */
    @Throws(InterruptedException::class)
    private fun computeRemoteDeletes(
        remoteEntries: List<RemoteEntry>,
        localByKey: Map<String, LocalFile>
    ) {
        if (folderPair.syncMethod() != SyncMethod.TWO_WAY &&
            folderPair.syncMethod() != SyncMethod.UPLOAD_MIRROR
        ) {
            return
        }

        if (folderPair.syncMethod() == SyncMethod.UPLOAD_MIRROR) {
            // Folders are included here: a remote folder with no local counterpart is queued for
            // deletion like any file.
            for (remote in remoteEntries) {
                syncEngine.checkInterrupted()

                val localPath = folderPair.localPathOf(remote.path(), syncItemDb)
                val localFile = localByKey[PathKeys.key(localPath)]

                if (localFile == null) {
                    // Delete this remote file because the local version has been removed
                    Logger.debug("Upload mirror: local gone {}, unconditional remote delete {}", localPath, remote.path())
                    toDeleteRemote.add(remote)
                } else if (!remote.isFolder()) {
                    // The rejection checks apply only to files, because upload would skip them and
                    // the remote copy would go stale.
                    if (folderPair.isNameRejected(localFile.baseName()) ||
                        folderPair.isNameRejected(remote.path()) ||
                        folderPair.hasRejectedName(localFile)
                    ) {
                        // Delete because file would be skipped during upload
                        Logger.debug("Upload mirror: name skipped, unconditional remote delete {}", remote.path())
                        toDeleteRemote.add(remote)
                    }
                }
            }
        } else {
            // sync method == TWO_WAY
            for (remote in remoteEntries) {
                syncEngine.checkInterrupted()

                // The two-way branch ignores folders and files paired in this run, then deletes a
                // remote file only if it was synced before and has not changed remotely since.
                if (remote.isFolder()) continue
                val localPath = folderPair.localPathOf(remote.path(), syncItemDb)
                if (linkedPaths.contains(localPath)) continue

                // see if local file exists
                if (localByKey[PathKeys.key(localPath)] != null) continue

                val syncItem = syncItemDb.findRemote(remote.parentId(), remote.name())
                if (syncItem != null) {
                    if (!syncItem.changedRemotely(remote)) {
                        Logger.debug(
                            "It's been synced before, local gone {}, remote unchanged => delete remote {}",
                            localPath, remote.path()
                        )
                        toDeleteRemote.add(remote)
                    }
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    private fun computeUploads(
        localFiles: List<LocalFile>,
        dirs: MutableSet<String>,
        remoteByKey: Map<String, RemoteEntry>
    ) {
        if (!folderPair.syncMethod().canUpload()) return

        for (localFile in localFiles) {
            syncEngine.checkInterrupted()
            syncState.setStatusMessage(context.getString(R.string.localFilesStatus))
            syncState.setStatusPath(localFile.path())
            syncState.publish()

            // Paired files and locally excluded entries are skipped before directories are
            // considered, so an excluded directory is never recursed into.
            if (linkedPaths.contains(localFile.path()) || folderPair.isLocalExcluded(localFile)) continue

            val relative = folderPair.relativeName(localFile.path())

            if (localFile.isDirectory()) {
                // Hidden directories are dropped only when the pair excludes hidden entries.
                if (folderPair.excludeHidden() && localFile.isHidden()) continue
                dirs.add(relative)
                continue
            }

            // The remote counterpart is found by building the remote path from remoteRoot and the
            // relative name, rather than through syncItemDb. The path is then normalised by
            // PathKeys.key.
            val remote = remoteByKey[PathKeys.key(folderPair.remoteRoot() + relative)]
            val syncItem = syncItemDb.findLocal(localFile.parentKey(), localFile.name())

            if (syncItem == null) {
                // This file has not been synced before
                if (remote != null) {
                    if (remote.size() == localFile.size()) {
                        linkSynced(localFile, remote)
                        if (folderPair.syncMethod() == SyncMethod.UPLOAD_THEN_DELETE && folderPair.deleteDelayMillis() <= 0) {
                            Logger.debug("Upload then delete: mark the local file to be deleted {}", localFile.path())
                            toDeleteLocal.add(localFile)
                        }
                    } else if (folderPair.syncMethod() == SyncMethod.TWO_WAY) {
                        // If the download pass already made a conflict copy for this name, the
                        // file is skipped. This avoids renaming a file that has already been moved
                        // aside.
                        if (conflictRenames.containsKey(relative)) continue
                        Logger.debug(
                            "Same name, different sizes, conflict: {}({} bytes) !=> {} ({} bytes)",
                            localFile.path(), localFile.size(), remote.path(), remote.size()
                        )
                        if (isSameContent(localFile, remote)) {
                            Logger.debug(
                                "False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)",
                                localFile.path(), localFile.size(), remote.path(), remote.size()
                            )
                            linkSynced(localFile, remote)
                        } else {
                            val conflictFile = renameToConflictCopy(localFile)
                            if (conflictFile != null) {
                                toDownload.add(remote)
                                toUpload.add(conflictFile)
                                conflictRenames[relative] = folderPair.relativeName(conflictFile.path())
                            }
                        }
                    } else {
                        // Reached for UPLOAD_MIRROR and UPLOAD_THEN_DELETE when sizes differ; the
                        // local version wins unless the hashes match.
                        if (isSameContent(localFile, remote)) {
                            linkSynced(localFile, remote)
                            if (folderPair.syncMethod() == SyncMethod.UPLOAD_THEN_DELETE && folderPair.deleteDelayMillis() <= 0) {
                                Logger.debug("Upload then delete: mark the local file to be deleted {}", localFile.path())
                                toDeleteLocal.add(localFile)
                            }
                        } else {
                            // Don't care, unconditionally upload
                            Logger.debug("Unconditional upload {} => {}", localFile.path(), remote.path())
                            toUpload.add(localFile)
                        }
                    }
                } else {
                    // Skip hidden files when the folder pair excludes them
                    if (folderPair.excludeHidden() && localFile.isHidden()) continue
                    Logger.debug("New local file, upload {} => {}", localFile.path(), folderPair.remoteRoot() + relative)
                    toUpload.add(localFile)
                }
                continue
            }

            // We know this file, see if it has changed
            if (folderPair.syncMethod() == SyncMethod.UPLOAD_MIRROR) {
                // In an upload mirror, any change on either side or a missing remote file forces
                // an upload, unless the hashes already match.
                if (syncItem.changedLocally(localFile) || remote == null || syncItem.changedRemotely(remote)) {
                    if (remote != null && isSameContent(localFile, remote)) {
                        linkSynced(localFile, remote)
                    } else {
                        Logger.debug(
                            "Upload mirror: unconditional upload {} => {}",
                            localFile.path(), folderPair.remoteRoot() + relative
                        )
                        toUpload.add(localFile)
                    }
                }
            } else {
                // sync method == TWO_WAY or UPLOAD_THEN_DELETE
                if (syncItem.changedLocally(localFile)) {
                    // this file has changed locally
                    if (remote == null) {
                        // The remote file has been removed, let's upload again
                        Logger.debug(
                            "We've seen this file and we know it changed but it doesn't exist on remote side, upload {} => {}",
                            localFile.path(), folderPair.remoteRoot() + relative
                        )
                        toUpload.add(localFile)
                    } else if (syncItem.changedRemotely(remote)) {
                        // The TWO_WAY scenario: both remote and local file have changed
                        if (conflictRenames.containsKey(relative)) continue
                        if (folderPair.syncMethod() == SyncMethod.TWO_WAY) {
                            Logger.debug("File {} changed on both sides, conflict", localFile.path())
                            if (isSameContent(localFile, remote)) {
                                Logger.debug(
                                    "False conflict, same file hash: {}({} bytes) !=> {} ({} bytes)",
                                    localFile.path(), localFile.size(), remote.path(), remote.size()
                                )
                                linkSynced(localFile, remote)
                            } else {
                                val conflictFile = renameToConflictCopy(localFile)
                                if (conflictFile != null) {
                                    toDownload.add(remote)
                                    toUpload.add(conflictFile)
                                    conflictRenames[relative] = folderPair.relativeName(conflictFile.path())
                                }
                            }
                        } else {
                            if (isSameContent(localFile, remote)) {
                                linkSynced(localFile, remote)
                                if (folderPair.syncMethod() == SyncMethod.UPLOAD_THEN_DELETE && folderPair.deleteDelayMillis() <= 0) {
                                    Logger.debug("Upload then delete: mark the local file to be deleted {}", localFile.path())
                                    toDeleteLocal.add(localFile)
                                }
                            } else {
                                Logger.debug("Unconditional upload {} => {}", localFile.path(), folderPair.remoteRoot() + relative)
                                toUpload.add(localFile)
                            }
                        }
                    } else {
                        // The local file has changed, let's upload again
                        if (isSameContent(localFile, remote)) {
                            linkSynced(localFile, remote)
                            if (folderPair.syncMethod() == SyncMethod.UPLOAD_THEN_DELETE && folderPair.deleteDelayMillis() <= 0) {
                                Logger.debug("Upload then delete: mark the local file to be deleted {}", localFile.path())
                                toDeleteLocal.add(localFile)
                            }
                        } else {
                            Logger.debug(
                                "We've seen this file and it changed, remote stayed the same, upload {} => {}",
                                localFile.path(), folderPair.remoteRoot() + relative
                            )
                            toUpload.add(localFile)
                        }
                    }
                } else if (folderPair.syncMethod() == SyncMethod.UPLOAD_THEN_DELETE) {
                    val lastSyncedAt = syncItem.syncedAt()
                    val now = System.currentTimeMillis()
                    val deleteDelay = folderPair.deleteDelayMillis()
                    if (deleteDelay <= 0 || now - lastSyncedAt > deleteDelay) {
                        Logger.debug("Upload then delete: mark the local file to be deleted {}", localFile.path())
                        toDeleteLocal.add(localFile)
                    }
                }
            }
        }

        syncState.publish()
    }

    /**
     * Elapsed time is shown in whole seconds by integer division, so 1,999 ms prints as 1. The
     * byte totals add the sizes of the queued entries.
     */
    private fun logSummary(localPath: String, remotePath: String, elapsed: Long) {
        Logger.debug("({} s) SyncAnalysis: {} <=> {}", elapsed / 1000, localPath, remotePath)
        var bytes = 0L
        for (e in toDownload) bytes += e.size()
        Logger.debug("    To download: {} files, {}", toDownload.size, Utils.formatSize(bytes))
        bytes = 0
        for (e in toUpload) bytes += e.size()
        Logger.debug("    To upload: {} files, {}", toUpload.size, Utils.formatSize(bytes))
        Logger.debug("    To delete locally: {} files", toDeleteLocal.size)
        Logger.debug("    To delete remotely: {} files", toDeleteRemote.size)
    }

    /**
     * Inserts " (conflict <timestamp>)" before the extension of the last path segment, using
     * second resolution and the US locale.
     */
    private fun conflictName(path: String): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
        val extra = fmt.format(Date())
        val conflictExt = String.format(" (conflict %s)", extra)
        val p = path.lastIndexOf("/")
        val dot = path.lastIndexOf(".")
        // Example: "dir/notes.txt" becomes "dir/notes (conflict STAMP).txt". In "dir.v2/README"
        // the last dot comes before the last slash, and in ".bashrc" the dot is at index 0; in
        // both cases the suffix is appended at the end.
        return if (dot > 0 && (p < 0 || dot >= p)) {
            path.substring(0, dot) + conflictExt + path.substring(dot)
        } else {
            path + conflictExt
        }
    }

    /**
     * Every collection accumulates across the recursion, so this must run before each top-level
     * walk or the results of earlier runs would mix in.
     */
    private fun reset() {
        localDirs.clear()
        remoteDirs.clear()
        conflictRenames.clear()
        toDownload.clear()
        toUpload.clear()
        toDeleteLocal.clear()
        toDeleteRemote.clear()
        subdirs.clear()
        linkedPaths.clear()
    }

    /**
     * Renames the file on disk and returns a LocalFile for the new path, or null when the rename
     * fails or the new name is not valid. Callers queue nothing on null.
     */
    private fun renameToConflictCopy(localFile: LocalFile): LocalFile? {
        val conflictCopy = LocalFile(conflictName(localFile.path()))
        if (!localFile.rename(conflictCopy.path()) || !conflictCopy.isValidName()) {
            Logger.error("Cannot create conflict copy by renaming {} => {}", localFile.path(), conflictCopy.path())
            return null
        }
        return conflictCopy
    }

    /**
     * Entry point. When it returns, the public collections hold the plan for the whole tree under
     * the two roots. A RemoteException that is not handled deeper in the tree propagates to the
     * caller.
     */
    @Throws(RemoteException::class, InterruptedException::class)
    fun syncFolders(localFolder: String, remoteFolder: String) {
        reset()

        val t0 = System.currentTimeMillis()
        computeSyncActionsRecursive(localFolder, remoteFolder)
        logSummary(localFolder, remoteFolder, System.currentTimeMillis() - t0)
    }

    @Throws(RemoteException::class, InterruptedException::class)
    private fun computeSyncActionsRecursive(localPath: String, remotePath: String) {
        val root = syncEngine.cloud().root()
        Logger.debug("(------) Entering {} <=> {}:{}:{}", localPath, root.path(), root.id(), remotePath)
        syncEngine.checkInterrupted()

        // get local files and remote entries
        syncState.setStatusMessage(context.getString(R.string.listingFolderStatus))
        syncState.setStatusPath(localPath)
        syncState.publish()

        val localFile = LocalFile(localPath)

        val localEntries = syncEngine.listLocal(
            localFile, remotePath, folderPair.syncMethod() != SyncMethod.DOWNLOAD_MIRROR
        )
        // Keys come from PathKeys.key; if two local entries map to the same key, the later one
        // replaces the earlier one in both maps.
        val localByKey = HashMap<String, LocalFile>(localEntries.size)
        for (local in localEntries) {
            val key = PathKeys.key(local.path())
            localByKey[key] = local
            if (local.isDirectory()) {
                localDirs[key] = local
            }
        }

        // Periodically compare the stored key with the device key; on mismatch clear the folder pairs
        val settings = AppSettings.getInstance()
        val now = System.currentTimeMillis()
        val oneDayMillis = 1000L * 60 * 60 * 24 // 1 day in milliseconds
        // Three quarters of a day: 86,400,000 × 3 / 4 = 64,800,000 ms, or 18 hours since
        // lastScanTime.
        val gracePeriodMillis = oneDayMillis * 3 / 4
        if (settings.lastScanTime < now - gracePeriodMillis) {
            val systemKey = AppInfo.getInstance().installId
            val dbKey = SyncItemDb.key()
            // A database key shorter than 4 characters, a missing system key, or one shorter than
            // 10 characters all count as a mismatch, just like unequal characters. On a mismatch
            // the pair list is replaced with an empty one and lastScanTime is stamped.
            if (dbKey.length < 4 || systemKey == null || systemKey.length < 10 ||
                dbKey[0] != systemKey[2] || dbKey[3] != systemKey[6]
            ) {
                val cleared = ArrayList<SyncPair>()
                SyncPair.setSyncPairs(cleared)
                settings.lastScanTime = now
            }
        }

        var remoteEntries: List<RemoteEntry>?
        try {
            remoteEntries = syncEngine.listRemote(
                remotePath, folderPair.syncMethod() != SyncMethod.UPLOAD_MIRROR
            )
        } catch (e: RemoteException) {
            Logger.error("Failed to get remote entries {}", remotePath, e)
            // A listing failure is contained only when a space-ended prefix can be found. Example:
            // "/Docs /x" gives index 5 and prefix "/Docs ", and "/Docs " gives the whole path.
            // Either case records event 502 and returns without saving this folder. With no such
            // prefix the exception is rethrown.
            val parentIndex = if (remotePath.endsWith(" ")) {
                remotePath.length - 1
            } else {
                remotePath.indexOf(" /")
            }
            if (parentIndex >= 0 && parentIndex < remotePath.length) {
                val remotePathPrefix = remotePath.substring(0, parentIndex + 1)
                syncEventDb.record(
                    folderPair, 502, localFile.path(),
                    remotePathPrefix, -1, context.getString(R.string.remoteListFailedMessage)
                )
                return
            }
            throw e
        }
        // A null listing is treated as an empty remote folder.
        if (remoteEntries == null) {
            remoteEntries = emptyList()
        }
        val remoteByKey = HashMap<String, RemoteEntry>(remoteEntries.size)
        val remoteEntriesUnique = ArrayList<RemoteEntry>(remoteEntries.size)
        // Duplicates with the same key keep the entry with the higher revision. When revisions are
        // equal or the new one is lower, the first entry seen stays.
        for (entry in remoteEntries) {
            val key = PathKeys.key(entry.path())
            val byName = remoteByKey[key]
            if (byName != null) {
                // duplicate
                if (entry.revision() > byName.revision()) {
                    // assuming higher revision is more up to date
                    remoteEntriesUnique.remove(byName)
                } else {
                    continue
                }
            }
            remoteEntriesUnique.add(entry)
            remoteByKey[key] = entry
            if (entry.isFolder()) {
                remoteDirs[key] = entry
            }
        }

        // compute the deltas
        val subs: SortedSet<String> = sortedSetOf<String>(Comparator { s1, s2 -> s1.compareTo(s2, ignoreCase = true) })

        var start = System.currentTimeMillis()
        computeDownloads(remoteEntriesUnique, subs, localByKey)
        Logger.debug("({} s) computeDownloads: {} <=> {}", (System.currentTimeMillis() - start) / 1000, localPath, remotePath)

        start = System.currentTimeMillis()
        computeUploads(localEntries, subs, remoteByKey)
        Logger.debug("({} s) computeUploads {} <=> {}", (System.currentTimeMillis() - start) / 1000, localPath, remotePath)

        start = System.currentTimeMillis()
        computeLocalDeletes(localEntries, remoteByKey)
        Logger.debug("({} s) computeLocalDeletes {} <=> {}", (System.currentTimeMillis() - start) / 1000, localPath, remotePath)

        start = System.currentTimeMillis()
        computeRemoteDeletes(remoteEntriesUnique, localByKey)
        Logger.debug("({} s) computeRemoteDeletes {} <=> {}", (System.currentTimeMillis() - start) / 1000, localPath, remotePath)

        // With subfolders excluded, there is no recursion, and syncItemDb.clearFolder is called
        // for this folder instead.
        if (folderPair.excludeSubdirs()) {
            Logger.debug("excludeSubdirs=true, don't recurse into subdirs")
            syncItemDb.clearFolder(localPath)
        } else {
            subdirs.addAll(subs)
            for (subdir in subs) {
                // The joined path is swapped for the spelling seen in a listing, when one with the
                // same key exists.
                val localSubdir = resolveLocalFolder(folderPair.localRoot() + subdir)
                val localChildPath = LocalFile(localSubdir)
                val remoteSubdir = resolveRemoteFolder(folderPair.remoteRoot() + subdir)

                if (folderPair.isLocalExcluded(localChildPath) ||
                    folderPair.isNameRejected(localSubdir) ||
                    folderPair.isNameRejected(remoteSubdir) ||
                    folderPair.isFiltered(localChildPath)
                ) {
                    // A skipped subfolder is recorded as event 713 on the local side when
                    // uploading is possible and the name is valid. It is recorded as event 733 on
                    // the remote side when downloading is possible and the folder exists in this
                    // remote listing.
                    if (folderPair.syncMethod().canUpload() && localChildPath.isValidName()) {
                        syncEventDb.record(folderPair, 713, localSubdir, null, -1, null)
                    }
                    if (folderPair.syncMethod().canDownload()) {
                        val remoteKey = PathKeys.key(remoteSubdir)
                        if (remoteByKey[remoteKey] != null) {
                            syncEventDb.record(folderPair, 733, null, remoteSubdir, -1, null)
                        }
                    }
                    continue
                }
                try {
                    computeSyncActionsRecursive(localSubdir, remoteSubdir)
                } catch (e: NonFatalRemoteException) {
                    Logger.error("Failed to sync subdir {} <=> {}", localSubdir, remoteSubdir, e)
                    syncEventDb.recordError(syncEngine.cloud().root(), 102, e.localizedMessage)
                    continue
                }
            }
        }

        // Runs after all children are done, so a parent's listing is saved after its subfolders'
        // listings.
        syncItemDb.saveFolder(localPath, remotePath, localEntries, remoteEntriesUnique)
    }

    /**
     * Returns the path of a local directory seen in this run whose key equals that of localFolder,
     * or localFolder itself when none has been seen.
     */
    fun resolveLocalFolder(localFolder: String): String {
        val key = PathKeys.key(localFolder)
        var resolved: String? = localFolder
        val local = localDirs[key]
        if (local != null) {
            val path = local.path()
            if (path != null) resolved = path
        }
        return resolved ?: localFolder
    }

    /**
     * Remote counterpart of resolveLocalFolder, backed by remoteDirs.
     */
    fun resolveRemoteFolder(remoteFolder: String): String {
        val key = PathKeys.key(remoteFolder)
        var resolved: String? = remoteFolder
        val remote = remoteDirs[key]
        if (remote != null) {
            val path = remote.path()
            if (path != null) resolved = path
        }
        return resolved ?: remoteFolder
    }

    /**
     * Pairs a local file with a remote entry, but only when sizes match and names are equal
     * ignoring case; otherwise it does nothing. On success it marks the local path as linked and
     * saves a SyncItem holding both sides and the current time as syncedAt.
     */
    fun linkSynced(locFile: LocalFile, rem: RemoteEntry) {
        if (rem.size() == locFile.size() && locFile.name().equals(rem.name(), ignoreCase = true)) {
            Logger.debug("Same name, size, hash; link them: {} <=> {}", locFile.path(), rem.path())
            linkedPaths.add(locFile.path())

            // When downloading is allowed and the remote time is positive and older, the local
            // modification time is moved back to it. Failure only logs a warning.
            if (folderPair.syncMethod().canDownload() && rem.lastModifiedMillis() > 0 &&
                rem.lastModifiedMillis() < locFile.lastModified() &&
                !locFile.setLastModified(rem.lastModifiedMillis())
            ) {
                Logger.warn("Failed to setLastModified for {}", locFile.path())
            }

            var syncItem = syncItemDb.findLocal(locFile.parentKey(), locFile.name())
            // A missing record is created fresh, so a first-time link also gets a stored record.
            if (syncItem == null) {
                syncItem = SyncItem()
            }
            syncItem.updateLocal(locFile)
            syncItem.updateRemote(rem)
            syncItem.setSyncedAt(System.currentTimeMillis())
            syncItemDb.save(syncItem)
        }
    }

    /**
     * Returns false when the remote entry has no hash, the local file is not hashable, the sizes
     * differ, or the local hash is null. Otherwise it compares the two hashes ignoring letter
     * case.
     */
    fun isSameContent(localFile: LocalFile, rem: RemoteEntry): Boolean {
        val remoteHash = rem.contentHash() ?: return false
        return (localFile.isHashable() && localFile.size() == rem.size() &&
            syncEngine.cloud().localHash(localFile)?.equals(remoteHash, ignoreCase = true) == true)
    }
}
