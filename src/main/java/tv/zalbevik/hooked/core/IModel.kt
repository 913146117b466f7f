/*
 * Turns intents into states. processIntent pushes each intent into intentEmitter, the subclass's
 * intentToViewState maps that stream to states, and stateEmitter holds them; emitState pushes a
 * state directly.
 */
package tv.zalbevik.hooked.core

import android.util.Log

import androidx.lifecycle.ViewModel

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * An ViewModel that implements the MVI pattern.
 */
abstract class IModel<I: Intent, S: State>(  ): ViewModel() {
    val intentEmitter: PublishSubject<I> = PublishSubject.create()
    /**
     * A BehaviorSubject gives each new subscriber the most recent state first.
     */
    val stateEmitter: BehaviorSubject<S> = BehaviorSubject.create()

    init {
        intentEmitter.share().intentToViewState()
            .subscribe(stateEmitter)
    }

    fun processIntent(intent: I) {
        Log.d("MVI", "Intent: $intent")
        intentEmitter.onNext(intent)
    }

    fun emitState(state: S) {
        Log.d("ViewModel", "State: $state")
        stateEmitter.onNext(state)
    }

    abstract fun Observable<I>.intentToViewState(): Observable<S>
}
