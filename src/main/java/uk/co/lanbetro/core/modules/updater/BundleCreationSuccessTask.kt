package uk.co.lanbetro.core.modules.updater

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Runs after the bundles are written (off the main thread): downloads the pending assets,
 * showing the downloader's progress, then completes the update on the UI thread.
 */
class BundleCreationSuccessTask(private val fragment: MagnusUpdaterFragment) : (AnkoAsyncContext<MagnusUpdaterFragment>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<MagnusUpdaterFragment>) {
        val failures = fragment.downloader.downloadPending { message ->
            context.uiThread { it.progressLabel.text = message }
        }
        context.uiThread { it.updateComplete(failures == 0, failures) }
    }
}
