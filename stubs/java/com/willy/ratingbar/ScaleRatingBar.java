// Stand-in for com.willy.ratingbar.ScaleRatingBar, which no registry serves: a rating bar whose
// stars, touch handling and rating are the platform RatingBar's.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatRatingBar;

public class ScaleRatingBar extends AppCompatRatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
