/*
 * Inflates the voice-chat layout and drives push-to-talk speech recognition and reply playback.
 * setOnRecord wires the record image's touches: pressing checks the microphone permission, then
 * listen starts a recognizer; releasing or cancelling stops it, and the top result is passed on.
 * playResponse writes the audio bytes to a cache file and plays them, releasing any earlier
 * player. clearSpeechRecognizer is the only place that destroys the recognizer and the player.
 */
package tv.zalbevik.hooked.features.chatbot

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import tv.zalbevik.hooked.R
import java.io.File

/**
 * The voice conversation: the character, a push-to-talk button whose speech is recognised into
 * text, and the character's spoken replies.
 */
class AudioChatView(context: Context, attributeSet: AttributeSet) : ConstraintLayout(context, attributeSet) {

    /**
     * Created on the first press and reused for later presses until clearSpeechRecognizer.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Holds only the latest reply's player; each new reply releases the previous one.
     */
    private var player: MediaPlayer? = null

    init {
        inflate(context, R.layout.view_audio_chat, this)
    }

    /**
     * While the button is held the recognizer listens; the best match goes to onSpeech. Without
     * the microphone permission, onPermissionNeeded runs instead.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setOnRecord(onSpeech: (String) -> Unit, onPermissionNeeded: () -> Unit) {
        findViewById<ImageView>(R.id.record).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The permission is checked on every press. Without it, nothing listens, and
                    // the release below finds no recognizer or an idle one.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        onPermissionNeeded()
                    } else {
                        listen(onSpeech)
                    }
                }
                // Stopping only ends the audio capture; results arrive later through onResults.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> speechRecognizer?.stopListening()
            }
            // Consuming every event keeps the touch stream, so ACTION_UP is delivered. It also
            // means no click listener on the image fires.
            true
        }
    }

    private fun listen(onSpeech: (String) -> Unit) {
        // The recognizer is reused if present, or else created and stored.
        val recognizer = speechRecognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { speechRecognizer = it }
        // The listener is replaced on each press, so results go to the onSpeech of the latest
        // setOnRecord.
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // The first entry is the best match; a null or empty result list calls nothing.
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let(onSpeech)
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            // Recognition errors are dropped, so onSpeech is simply never called.
            override fun onError(error: Int) {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        })
    }

    /** Plays a spoken reply; onEnded runs once it has played to the end. */
    fun playResponse(audio: ByteArray, onEnded: () -> Unit) {
        // Every reply overwrites the same cache file.
        val file = File(context.cacheDir, "chatbot_response")
        file.writeBytes(audio)
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(file.path)
            setOnCompletionListener { onEnded() }
            // prepare() runs synchronously on the calling thread before playback starts.
            prepare()
            start()
        }
    }

    /**
     * Destroys the recognizer and releases the player; the nulls let a later press or reply create
     * fresh ones.
     */
    fun clearSpeechRecognizer() {
        speechRecognizer?.destroy()
        speechRecognizer = null
        player?.release()
        player = null
    }
}
