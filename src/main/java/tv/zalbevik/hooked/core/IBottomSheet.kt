/*
 * Base bottom sheet for an MVI screen. In onCreate it subscribes to the view model's state stream
 * on the main thread and passes each state to render, while subclasses send user actions through
 * emitIntent to processIntent. Stream errors go to Crashlytics and the log, and onDestroy disposes
 * the subscription so render is not called after destruction.
 */
package tv.zalbevik.hooked.core

import android.os.Bundle
import android.util.Log

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import tv.zalbevik.hooked.core.common.addTo

/**
 * A base View that implements the MVI pattern for the bottom sheet dialog.
 */
abstract class IBottomSheet<I: Intent, S: State, VM: IModel<I, S>> : BottomSheetDialogFragment() {
    private var disposables: CompositeDisposable = CompositeDisposable()
    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    abstract val viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // stateEmitter is a BehaviorSubject, so subscribing replays the latest state and a
        // recreated sheet renders it at once.
        viewModel.stateEmitter
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { state: S ->
                    Log.d("MVI", "State: $state")
                    render(state)
                },
                {
                    crashlytics.recordException(it)
                    Log.e("MVI", "ERROR State: $it")
                }
            ).addTo(disposables)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    abstract fun render(state: S)

    fun emitIntent(intent: I) {
        viewModel.processIntent(intent)
    }

}
