/*
 * Shows progress while content updates run, and reacts to the updater's outcome.
 * setupContentLayout binds the labels and progress bar, then builds the registry, database, file
 * manager, asset downloader and an updater that reports back to this fragment as its listener.
 * onResume then starts the remote update. The callbacks branch from there: when no updates are
 * available, OK records the time and restarts MainActivity; a failure shows the reason and
 * finishes the activity; success hands off to BundleCreationSuccessTask on a background thread.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Date
import org.jetbrains.anko.doAsync
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

/*
* The content updater fragment is used to display the status and progress of the Magnus updater
*/
class MagnusUpdaterFragment: BaseFragment(), MagnusUpdater.MagnusUpdaterListener {

    private lateinit var bundleRegistry: PreferencesBundleRegistry
    private lateinit var fileManager: FileManager
    private lateinit var updater: MagnusUpdater
    private lateinit var db: MagnusUpdaterDatabase
    private lateinit var progressView: ProgressBar
    /**
     * Guards onResume so the remote update starts only once per fragment instance, even when the
     * fragment is resumed again.
     */
    private var started: Boolean = false

    /**
     * Internal rather than private, so code elsewhere in the module can update these labels and
     * use the downloader.
     */
    internal lateinit var progressLabel: TextView
    internal lateinit var messageLabel: TextView
    internal lateinit var downloader: MagnusUpdaterAssetDownloader

    override fun getContentLayout(): Int {
        return R.layout.updater_fragment
    }

    override fun setupContentLayout(contentView : View?, savedInstanceState: Bundle?) {

        val ctx = context ?: return
        val path = StorageManager.getDir(ctx)?.absolutePath
        if (contentView == null) return

        // Setup the view
        messageLabel = contentView.findViewById(R.id.messageLabel) as TextView
        progressLabel = contentView.findViewById(R.id.progressLabel) as TextView
        progressView = contentView.findViewById(R.id.progress_bar) as ProgressBar
        bundleRegistry = PreferencesBundleRegistry(ctx)
        progressLabel.text = ""

        db = MagnusUpdaterDatabase(ctx)

        fileManager = BundleFileManager(ctx, path)
        updater = MagnusUpdater(ctx, fileManager, this)
        downloader = MagnusUpdaterAssetDownloader(ctx, db, fileManager)
        // A missing arguments bundle or a missing key both give false, so the update check runs by
        // default.
        updater.skipUpdateCheck = arguments?.getBoolean("SKIP_UPDATE_CHECK") ?: false

    }

    override fun onResume() {
        super.onResume()
        if (!started) {
            started = true
            this.messageLabel.text = Theme.getInstance().getString("modules.updater.installing_text")
            this.updater.useRemoteData()
        }
    }

    // update complete, restart the app
    fun updateComplete(success: Boolean, @Suppress("UNUSED_PARAMETER") failure: Int) {
        this.progressLabel.text = "Update finished"

        // The date is stored before the context check, so it is recorded even if the fragment is
        // detached and no restart happens.
        bundleRegistry.updateLastModifiedDate(Date())

        // send to main page (restarts main activity)
        val ctx = context ?: return
        val i = Intent(ctx, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK discards the current task's activities, so MainActivity starts
        // fresh as the task's only activity.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(i)
    }

    override fun bundlesUpToDate() {
        AlertDialog.Builder(this.context)
                .setTitle("Content Download")
                .setMessage("No updates are available. You have the latest content.")
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), { _, _ -> this.updateComplete(true, 0) })
                .show()
    }

    /**
     * Unlike the up-to-date path, OK here finishes the hosting activity instead of restarting it,
     * and no date is recorded.
     */
    override fun bundleCreationFailed(reason: String) {
        AlertDialog.Builder(this.context)
            .setTitle("Content Update")
            .setMessage("Something went wrong when updating the content: " + reason)
            .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), { _, _ -> activity?.finish() })
            .show()
    }

    override fun bundleCreationSuccess() {
        // The success work runs on a background thread via Anko's doAsync, with this fragment
        // passed to the task.
        doAsync(task = BundleCreationSuccessTask(this))
    }
}
