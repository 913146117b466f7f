/*
 * After a lower rating, shows a thank-you screen. Its close button finishes the hosting activity,
 * so the user returns to the screen underneath.
 */
package tv.zalbevik.hooked.features.engagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.zalbevik.hooked.R

/**
 * After a lower rating: thanks the user, who then goes back to reading.
 */
class ThanksFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_thanks, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Finishing the activity rather than popping the fragment closes the whole rating flow.
        view.findViewById<View>(R.id.closeBtn).setOnClickListener { requireActivity().finish() }
    }
}
