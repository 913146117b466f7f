package tv.zalbevik.hooked.features.story

import android.util.Log
import com.google.android.exoplayer2.ExoPlaybackException
import java.io.IOException

/**
 * Convert duration in milliseconds (Long) to string
 *
 * @return formatted time with type (hh:mm:ss) or (mm:ss)
 */

fun Long.millisecToDuration(): String{

    var formattedVideoDuration = ""
    val timeInSeconds = this / 1000
    val timeInMinutes = timeInSeconds / 60
    Log.d("Duration", "in minutes = " + timeInMinutes)

    when {
        // Strictly over one hour; exactly 3,600,000 ms falls through and gives "60:00".
        this > 60 * 60 * 1000 -> {
            // Hours are not zero-padded: 3,725,000 ms gives "1:02:05".
            var hours = "" + (timeInSeconds / 3600)
            var minutes = "" + (timeInSeconds % 3600 / 60)
            var seconds = "" + timeInSeconds % 60;
            if (timeInSeconds % 3600 / 60 <= 9){
                minutes = "0$minutes"
            }
            if (timeInSeconds % 60 <= 9){
                seconds = "0$seconds"
            }
            formattedVideoDuration = "$hours:$minutes:$seconds"
        }
        // Under an hour, both parts padded: 65,000 ms gives "01:05"; 500 ms gives "00:00".
        this > 0 -> {
            var minutes = "" + timeInSeconds / 60
            var seconds = "" + timeInSeconds % 60;
            if (timeInSeconds % 60 <= 9){
                seconds = "0$seconds"
            }
            if (timeInSeconds / 60 <= 9){
                minutes = "0$minutes"
            }
            formattedVideoDuration = "$minutes:$seconds"
        }
        else -> formattedVideoDuration = "00:00"
    }
    return formattedVideoDuration
}
fun ExoPlaybackException.getSourceExceptionOrNull(): IOException? {
    // sourceException throws IllegalStateException unless the error type is a source error; that
    // case maps to null.
    return try { sourceException }
    catch(e:IllegalStateException) { null }
}
fun ExoPlaybackException.getFormattedException():String =
    "$this - ${getSourceExceptionOrNull()} "
