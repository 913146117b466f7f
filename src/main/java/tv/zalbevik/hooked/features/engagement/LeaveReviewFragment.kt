package tv.zalbevik.hooked.features.engagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.zalbevik.hooked.R
import tv.zalbevik.hooked.helpers.MiscHelper

/**
 * After a good rating: asks for a review in the store, or lets the user go back to reading.
 */
class LeaveReviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_leave_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.reviewBtn).setOnClickListener {
            MiscHelper.openStorePage(requireContext())
            requireActivity().finish()
        }
        view.findViewById<View>(R.id.closeBtn).setOnClickListener { requireActivity().finish() }
    }
}
