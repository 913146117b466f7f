/*
 * Shared extensions and top-level helpers: view visibility and clicks, a callback after first
 * measurement, asset reading, dp/px conversion, string splitting, language and font lookup, and
 * feed genre selection. Several functions have @JvmName top-level twins that just delegate to the
 * extension form. The genre helpers read, and may write, ConfigHelper.genreId, which is shared
 * state.
 */
package tv.zalbevik.hooked.core.common

import android.content.Context
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.IOException
import java.io.InputStream

import tv.zalbevik.hooked.features.feed.AVAILABLE_GENRES
import tv.zalbevik.hooked.features.feed.Genre
import tv.zalbevik.hooked.helpers.ConfigHelper
import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.StoryLog

fun View.hide() {

  visibility = View.GONE
}

fun View.show() {

  visibility = View.VISIBLE
}

fun View.invisible() {

  visibility = View.INVISIBLE
}

fun View.isVisible() = this.visibility == View.VISIBLE

@JvmName("hideView")
fun hide(view: View) = view.hide()

@JvmName("showView")
fun show(view: View) = view.show()

fun Array<out View>.hide() {

  for (view in this) {

    view.hide()
  }
}

fun Array<out View>.show() {

  for (view in this) {

    view.show()
  }
}

/**
 * Each view gets its own listener, but the callback gets no view argument, so it cannot tell which
 * view was clicked.
 */
fun Array<out View>.onClick(click: () -> Unit) {
  for (view in this) {
    view.setOnClickListener { click.invoke() }
  }
}

@JvmName("onClickViews")
fun onClick(vararg views: View, click: () -> Unit) = views.onClick(click)

fun Disposable.addTo(disposables: CompositeDisposable) = disposables.add(this)

fun <T : View> T.afterMeasured(f: T.() -> Unit) {

  // The listener runs on every layout pass until the view has a nonzero size. It then removes
  // itself before calling f, so f runs once. If the view never gets a size, the listener stays
  // registered.
  viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

      if (measuredWidth > 0 && measuredHeight > 0) {

        viewTreeObserver.removeOnGlobalLayoutListener(this)

        f()
      }
    }
  })
}

// Genres of the logged stories that are still available, most frequent first
fun getGenreDistribution(): List<String> {

  val storyLogs = StoryLog.listAll(StoryLog::class.java)

  // The filter matches case-insensitively, but grouping uses the raw genre string, so "Drama" and
  // "drama" are counted separately. Logs A, B, A give [A, B].
  return storyLogs.filter {

    AVAILABLE_GENRES.any { genre -> genre.code.equals(it.genre, true) }

  }.groupingBy { it.genre }.eachCount().toList().sortedByDescending { (_, value) -> value }.mapNotNull { it.first }
}

/**
 * On IOException the message goes to MiscHelper.debug and null is returned.
 */
fun Context.loadJSONFromAsset(fileName: String): String? {

  return try {

    val inputStream: InputStream = assets.open(fileName)

    val size: Int = inputStream.available()

    val buffer = ByteArray(size)

    inputStream.read(buffer)

    inputStream.close()

    String(buffer, Charsets.UTF_8)

  } catch (e: IOException) {

    MiscHelper.debug(e.message)

    null
  }
}

fun Int.dpToPx(context: Context): Int {

  val displayMetrics = context.resources.displayMetrics

  // The result is rounded to the nearest pixel. For example, 10 dp at density 2.75 gives 27.5,
  // which becomes 28.
  return Math.round(this * displayMetrics.density)
}

@JvmName("dpToPixels")
fun dpToPx(dp: Int, context: Context) = dp.dpToPx(context)

fun Int.pxToDp(context: Context): Int {

  val displayMetrics = context.resources.displayMetrics

  return Math.round(this / displayMetrics.density)
}

fun String.substringBeforeOrNull(delimiter: Char): String? {

  // These split at the first occurrence: "a:b:c" gives "a" before and "b:c" after. If the
  // delimiter is missing they return null, not the whole string.
  val index = indexOf(delimiter)

  return if (index == -1) null else substring(0, index)
}

fun String.substringAfterOrNull(delimiter: Char): String? {

  val index = indexOf(delimiter)

  return if (index == -1) {

    null

  } else substring(index + 1, length)
}

fun SharedPreferences.getSupportedLanguage(): String {

  val language = "en"

  // A missing, null or unlisted setting such as "nl" falls back to "en".
  val setting = getString("language", language) ?: language

  val supportedLanguages = arrayListOf("en", "de", "es", "fr", "it", "ja", "ko", "pt")

  return if (supportedLanguages.contains(setting)) setting else language
}

fun TextView.setFontToView(font: String) {

  Log.d("Font", "Trying to get font: $font")

  // getIdentifier returns 0 when no font resource has this name. In that case a default font is
  // used, chosen by whether the name contains "bold", ignoring case.
  val fontResId = resources.getIdentifier(font, "font", context.packageName)

  if (fontResId > 0) {

    Log.d("Font", "Apply font: $font")

    this.typeface = ResourcesCompat.getFont(context, fontResId)

  } else this.setDefaultFont(font.contains("bold", true))
}

fun TextView.setDefaultFont(isBold: Boolean) {

  val font = if (isBold) "sfprotext_semibold" else "sfprotext_regular"

  val fontResId = resources.getIdentifier(font, "font", context.packageName)

  // If the default font resource is also missing, the typeface is left unchanged.
  if (fontResId > 0) {

    Log.d("Font", "Apply font: $font")

    this.typeface = ResourcesCompat.getFont(context, fontResId)
  }
}

fun runnable(body: Runnable.() -> Unit) = object : Runnable {

  override fun run() {

    body()
  }
}

// Current genre code in lower case; unset or unsupported genres fall back to the zalbevik channel
val code: String
  get() {

    // "Popular" and "love_as_deep" are treated like an unset genre and replaced by the zalbevik
    // channel.
    val genreId = if (ConfigHelper.genreId != null && !ConfigHelper.genreId.equals("Popular", true)
      && !ConfigHelper.genreId.equals("love_as_deep", true)) {

      ConfigHelper.genreId

    } else {

      // Reading code has a side effect: the fallback is written back to ConfigHelper.genreId, so
      // later reads see the zalbevik channel code.
      ConfigHelper.genreId = Genre.ZALBEVIK_CHANNEL.code

      Genre.ZALBEVIK_CHANNEL.code
    }

    return genreId.toLowerCase()
}

@JvmName("feedCode")
fun getCode() = code

fun channelFromCode(code: String) = getChannelFromCode(code)

fun getChannelFromCode(code: String): Genre {

  // The test channel must match exactly. Other codes are lowercased before matching, and first
  // throws NoSuchElementException if no available genre matches.
  return when (code) {

    Genre.TEST__CHANNEL.code -> {

      Genre.TEST__CHANNEL
    }

    else -> {

      AVAILABLE_GENRES.first { it.code == code.toLowerCase() }
    }
  }
}

fun Toast.showRepeatedly() {

  show()

  // The timer runs for 10 000 ms and re-shows the toast on each 1 000 ms tick, which keeps it
  // visible for about ten seconds. The timer is not tied to any lifecycle.
  object : CountDownTimer(10_000, 1000) {

    override fun onTick(millisUntilFinished: Long) = show()

    override fun onFinish() {}
  }.start()
}
