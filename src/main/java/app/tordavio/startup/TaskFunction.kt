package app.tordavio.startup

import android.app.Activity
import android.content.Context
import androidx.activity.i_2
import androidx.lifecycle.E_2
import androidx.lifecycle.G_2
import androidx.lifecycle.H_2
import androidx.lifecycle.I_2
import androidx.lifecycle.K_2
import androidx.lifecycle.h_2
import app.tordavio.MainActivity
import app.tordavio.PlayerActivity
import app.tordavio.SetupActivity
import app.tordavio.ui.ByteArrayPair
import app.tordavio.ui.CallbackRunner
import app.tordavio.ui.CatalogUpdater
import app.tordavio.ui.EntryParser
import app.tordavio.ui.LicenseManager
import app.tordavio.ui.UpdateState
import util.ActivityHelper
import viewmodel.CreationExtras
import viewmodel.EmptyCreationExtras
import viewmodel.InitializerSpec
import viewmodel.MutableCreationExtras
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
                    // A peer-verification failure yields an empty list instead of propagating;
                    // other exceptions still propagate.
                    emptyList<Any?>()
                }
                list
            }
            2 -> {
                // Reuses or creates the saved-state view model kept in the owner's store
                val owner = target as K_2
                val list = ArrayList<InitializerSpec>()
                list.add(InitializerSpec(G_2::class.java))
                val specs = list.toTypedArray()
                val initializers = specs.copyOf()
                val store = owner.c()
                val extras: CreationExtras
                // Only h_2 owners get the application, the activity and any intent extras; any
                // other owner gets empty extras.
                if (owner is h_2) {
                    val activity: Activity = owner as i_2
                    extras = MutableCreationExtras(EmptyCreationExtras.instance)
                    val application = activity.application
                    val values = extras.map
                    if (application != null) {
                        values.put(I_2.a, activity.application)
                    }
                    values.put(E_2.a, activity)
                    values.put(E_2.b, activity)
                    if (activity.intent != null && activity.intent.extras != null) {
                        values.put(E_2.c, activity.intent.extras)
                    }
                } else {
                    extras = EmptyCreationExtras.instance
                }
                val viewModels = store.a
                // An existing entry is reused only when it is a G_2; anything else stored under
                // this key is replaced.
                var viewModel = viewModels["androidx.lifecycle.internal.SavedStateHandlesVM"] as H_2?
                if (!G_2::class.java.isInstance(viewModel)) {
                    val creationExtras: CreationExtras = MutableCreationExtras(extras)
                    // The same key that the store uses is passed in the extras, so the initializer
                    // sees the name of the entry it fills.
                    creationExtras.map.put(I_2.b, "androidx.lifecycle.internal.SavedStateHandlesVM")
                    try {
                        viewModel = null
                        for (spec in initializers) {
                            if (spec.clazz == G_2::class.java) {
                                val created = spec.initializer(creationExtras)
                                viewModel = if (created is H_2) created else null
                            }
                        }
                        // Only one spec, for G_2, is registered, so a null result from its
                        // initializer ends here.
                        if (viewModel == null) {
                            throw IllegalArgumentException("No initializer set for given class ".plus(G_2::class.java.name))
                        }
                    } catch (e: AbstractMethodError) {
                        throw UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.")
                    }
                    // The entry displaced by the new view model has a() called on it.
                    val previous = viewModels.put("androidx.lifecycle.internal.SavedStateHandlesVM", viewModel) as H_2?
                    previous?.a()
                }
                viewModel as G_2
            }
            3 -> {
                try {
                    CatalogUpdater.update(target as Context)
                } catch (e: Exception) {
                    // Any failure is recorded as FAILED rather than thrown. A pending reset then
                    // sets IDLE over either outcome.
                    CatalogUpdater.state = UpdateState.FAILED
                }
                if (CatalogUpdater.resetRequested) {
                    CatalogUpdater.state = UpdateState.IDLE
                }
                // The callback is posted whether the update succeeded or failed.
                CatalogUpdater.handler.post(CallbackRunner(0))
                Unit
            }
            4 -> {
                val activity = target as MainActivity
                // The lock screen opens only while locking is enabled, the activity is not
                // finishing and the license is still locked.
                if (activity.lockEnabled && !activity.isFinishing && !LicenseManager.instance.isUnlocked()) {
                    ActivityHelper.openLockScreen(activity)
                }
                Unit
            }
            5 -> {
                val pair = target as ByteArrayPair
                val bytes = pair.bytes
                // Both parses read the same bytes; the result lists first, then second.
                listOf(EntryParser.parse(pair.first, bytes), EntryParser.parse(pair.second, bytes))
            }
            6 -> {
                val activity = target as PlayerActivity
                if (!activity.isFinishing && !LicenseManager.instance.isUnlocked()) {
                    // Playback stops before finish() so nothing keeps playing while the activity
                    // closes.
                    activity.player.setPlaying(false)
                    activity.finish()
                }
                Unit
            }
            else -> {
                (target as SetupActivity).continueSetup()
                Unit
            }
        }
    }
}
