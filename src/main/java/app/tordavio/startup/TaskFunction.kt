/*
 * Runs one of several zero-argument jobs, chosen by an integer kind, on a single stored target
 * that is cast to whatever that job needs: a list, a list supplier, a Context, an activity or a
 * pairing session. Kinds 0, 1 and 5 return a list and the rest return Unit, so a caller must know
 * which kind it built. A target of the wrong type for its kind fails with ClassCastException only
 * when invoke runs.
 */
package app.tordavio.startup

import android.app.Activity
import android.content.Context
import app.tordavio.MainActivity
import app.tordavio.PlayerActivity
import app.tordavio.SetupActivity
import app.tordavio.ui.PairingSession
import app.tordavio.ui.CallbackRunner
import app.tordavio.ui.CatalogUpdater
import app.tordavio.ui.EntryParser
import app.tordavio.ui.LicenseManager
import app.tordavio.ui.UpdateState
import util.ActivityHelper
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.jvm.internal.Lambda

/** Shared body of several zero-argument callbacks; [kind] selects the one that runs on [target]. */
class TaskFunction(@JvmField val kind: Int, @JvmField val target: Any) : Lambda<Any?>(0), () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (kind) {
            0 -> target as List<*>
            1 -> {
                val list: List<*> = try {
                    (target as () -> List<*>)()
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList<Any?>()
                }
                list
            }
            3 -> {
                try {
                    CatalogUpdater.updateCatalog(target as Context)
                } catch (e: Exception) {
                    // Any failure is recorded as FAILED rather than thrown. A cancel then
                    // sets IDLE over either outcome.
                    CatalogUpdater.state = UpdateState.FAILED
                }
                if (CatalogUpdater.cancelled) {
                    CatalogUpdater.state = UpdateState.IDLE
                }
                // The completion callback is posted only after the state is final, so it sees
                // DONE, FAILED or IDLE rather than an in-progress value.
                CatalogUpdater.mainHandler.post(CallbackRunner(0))
                Unit
            }
            4 -> {
                val activity = target as MainActivity
                if (activity.resumed && !activity.isFinishing && !LicenseManager.instance.isActive()) {
                    ActivityHelper.openLockScreen(activity)
                }
                Unit
            }
            5 -> {
                val pair = target as PairingSession
                val bytes = pair.salt
                // Both derivations use the same salt; the list holds the session id's, then the code's.
                listOf(EntryParser.derive(pair.sessionId, bytes), EntryParser.derive(pair.pairingCode, bytes))
            }
            6 -> {
                val activity = target as PlayerActivity
                if (!activity.isFinishing && !LicenseManager.instance.isActive()) {
                    // Playback is turned off before finishing, so the player stops even while the
                    // activity is still closing.
                    activity.player.setPlayWhenReady(false)
                    activity.finish()
                }
                Unit
            }
            else -> {
                (target as SetupActivity).updateStatus()
                Unit
            }
        }
    }
}
