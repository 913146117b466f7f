/*
 * Loads a story and its messages through the repository and keeps them for the reader screen.
 * `getStory` must run first: its success stores the current story and pushes the message load into
 * a `SingleSubject`, which `getMessagesForCurrentStory` subscribers then receive even if they
 * subscribe late. `getNextStory` uses the stored story to pick the next episode or story.
 * `downloadAudio` copies a remote file into a caller-supplied stream and reports percent progress
 * on `downloadProgressSubject`.
 */
package tv.zalbevik.hooked.features.story

import androidx.lifecycle.ViewModel

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.URL

import tv.zalbevik.hooked.helpers.MiscHelper
import tv.zalbevik.hooked.models.Message
import tv.zalbevik.hooked.models.Story

class StoryViewModel (private val storyRepository: StoryRepository): ViewModel() {

    var currentStory: Story? = null
    private val messagesSubject: SingleSubject<List<Message>> = SingleSubject.create()
    var messages: List<Message>? = null

    var goToReader: Boolean = false
    var storyId: String? = null
    var isFromDiscover = false
    private var isCancelled = false

    /**
     * A PublishSubject, so observers only get progress values emitted after they subscribe.
     */
    var downloadProgressSubject: PublishSubject<Float> = PublishSubject.create()

    fun getStory(): Single<Story>{
        // A null `storyId` falls back to the repository's choice of story.
        val single = if (storyId == null){
            MiscHelper.debug("get story without id")
            storyRepository.getStoryWithoutId()
        } else {
            //get the story by id
            MiscHelper.debug("get story with id: $storyId")
            storyRepository.getStoryById(storyId!!)
        }

        // The side effects run in order: store the story, share it with `StoryHelper`, persist its
        // id, then start the message load into `messagesSubject`.
        return single.doOnSuccess {
                MiscHelper.debug( "Raph set currentStory processing item on thread ${Thread.currentThread().name }")
                currentStory = it
                StoryHelper.setCurrentStory(it)
                storyRepository.setCurrentStoryId(it.objectId)
                MiscHelper.debug("then get messages${Thread.currentThread().name }" )
                storyRepository.getMessagesForStory(it).subscribe(messagesSubject)

            }
            .subscribeOn(Schedulers.io())
    }


    fun getMessagesForCurrentStory(): Single<List<Message>> {
        return messagesSubject.doOnSuccess {
            MiscHelper.debug("Raph set messages processing item on thread ${Thread.currentThread().name}")
            messages = it
        }
    }


    /**
     * Returns null when no story is loaded yet. An episodical story that is not its final episode
     * moves to the next episode; otherwise the next story is chosen by genre and discover origin.
     */
    fun getNextStory(genre: String?): Single<Story>?{
        var single : Single<Story>? = null

        currentStory?.let{story->
            single = if(story.isEpisodical && (!story.isFinalEpisode)){
                storyRepository.getNextEpisode(story)
            } else{
                storyRepository.getNextStory(story, genre, isFromDiscover)
            }
        }
        return single
    }


    fun markStoryAsRead(objectId: String): Completable{
        return storyRepository.markStoryAsRead(objectId)
    }


    /**
     * The output stream is closed by this method on both success and error, so the caller must not
     * reuse it.
     */
    fun downloadAudio(audioUrl: String, output: FileOutputStream): Completable{
        return Completable.create { emiter ->
                isCancelled = false
                var input: BufferedInputStream? = null

                try {
                    val url = URL(audioUrl)
                    val conection = url.openConnection()
                    conection.connect()
                    val lenghtOfFile = conection.contentLength

                    MiscHelper.debug("download fileLenght $lenghtOfFile")
                    input = BufferedInputStream(url.openStream(), 8192)

                    val data = ByteArray(1024)

                    var total = 0

                    var count = input.read(data)
                    while (count != -1) {
                        total += count
                        // publishing the progress....
                        if (lenghtOfFile > 0) downloadProgressSubject.onNext(((total * 100L) / lenghtOfFile).toFloat())
                        output.write(data, 0, count)
                        // Checked after the write, so the chunk just read is kept; breaking still
                        // flushes, closes and completes normally.
                        if (isCancelled) {
                            break
                        }
                        count = input.read(data)
                    }

                    output.flush()
                    output.close()
                    input.close()
                    emiter.onComplete()

                } catch (e: Exception) {
                    MiscHelper.debug("download error: $e")
                    runCatching { input?.close() }
                    runCatching { output.close() }
                    isCancelled = true
                    // `tryOnError` drops the error if the subscriber has already disposed, instead
                    // of routing it to the global error handler.
                    emiter.tryOnError(e)
                }
            }.subscribeOn(Schedulers.io())
    }
}
