package tv.zalbevik.hooked.core.common;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

/**
 * Material's swipe-to-dismiss behaviour, under the name the chatbot dialog uses.
 */
public class SwipeDismissBehavior2<V extends View> extends SwipeDismissBehavior<V> {
    /** Material's listener, reachable from Kotlin under this class's name. */
    public interface OnDismissListener extends SwipeDismissBehavior.OnDismissListener {
    }
}
