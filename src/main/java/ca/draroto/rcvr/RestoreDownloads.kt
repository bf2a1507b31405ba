/*
 * Suspending wrapper that hands download restoration to DownloadService for a context.
 */
package ca.draroto.rcvr

import android.content.Context

internal suspend fun restoreDownloads(context: Context) {
  DownloadService.restore(context)
}
