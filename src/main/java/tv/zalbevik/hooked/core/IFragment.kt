/*
 * Base fragment for an MVI screen. In onCreate it subscribes to the view model's state stream on
 * the main thread and hands each state to render, and subclasses send user actions through
 * emitIntent to processIntent. Stream errors are recorded in Crashlytics and logged, and onDestroy
 * disposes the subscription.
 */
package tv.zalbevik.hooked.core

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import tv.zalbevik.hooked.core.common.addTo

/**
 * A base View that implements the MVI pattern.
 */
abstract class IFragment<I: Intent, S: State, VM: IModel<I, S>>: Fragment() {
    private var disposables: CompositeDisposable = CompositeDisposable()

    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    abstract val viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because stateEmitter is a BehaviorSubject, a newly created fragment first receives the
        // latest state and renders it immediately.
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

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so no state reaches render during teardown.
        disposables.dispose()
        super.onDestroy()
    }

    abstract fun render(state: S)

    fun emitIntent(intent: I) {
        viewModel.processIntent(intent)
    }
}
