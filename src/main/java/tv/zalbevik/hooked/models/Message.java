/*
 * Models one message of a story: its sender, text, media and flags, plus values derived for
 * display. These are its kind, its row layout and view type, how long it stays on screen, and a
 * media size scaled to a width. getMessageType decides the kind, and both layout switches follow
 * it, so the order of its checks drives every display choice. fetchMessages queries Parse for a
 * story's messages in order, downloads their images, assigns person colours and typing state, and
 * stores the list in a shared map. getMessagesByStoryId hands out copies of that list under the
 * same lock.
 */
package tv.zalbevik.hooked.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.TypedValue;

import com.google.gson.annotations.JsonAdapter;
import com.orm.dsl.Ignore;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.zalbevik.hooked.R;
import tv.zalbevik.hooked.core.network.BoolToIntDeserializer;
import tv.zalbevik.hooked.helpers.ConfigHelper;
import tv.zalbevik.hooked.helpers.MiscHelper;

@SuppressWarnings("unused")
public class Message
{
    /**
     * The TYPE_ values are what getMessageType returns and what getMessageLayout and getLayoutId
     * switch on.
     */
    @Ignore
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_TYPING = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_SEPARATOR = 4;

    private String id;
    private String imageUrl;
    private String senderId;
    private String senderName;
    private int ordinalInStory;
    private long storyId;
    private String text;
    /**
     * Nonzero marks a separator. It is read through getSeparator, which replaces null with 0.
     */
    @JsonAdapter(BoolToIntDeserializer.class)
    private Integer separator;
    private String videoUrl;
    /**
     * getLayoutId treats only the value 1 as free.
     */
    @JsonAdapter(BoolToIntDeserializer.class)
    private Integer alwaysFree;
    private boolean chargeable;

    private Integer mediaWidth;
    private Integer mediaHeight;
    /**
     * Holds seconds; getTimeToRead multiplies it by 1000, and a value of 0 or less means "use 2000
     * ms".
     */
    private float isTypingIntroDuration;
    @Ignore
    private boolean playing = false;
    /** The old reader's state: below 0 while the message shows as a typing notice. */
    private transient int isTyping;
    /**
     * Set only by fetchMessages, together with image.
     */
    private transient String personColor;
    private transient Bitmap image;
    /** The messages fetched for the old reader, by the id of their story's stored row. */
    private static final Map<Long, List<Message>> messagesByStory = new HashMap<>();


    public boolean isPlaying()
    {
        return playing;
    }

    public void setPlaying(boolean playing)
    {
        this.playing = playing;
    }

    /**
     * getTimeToRead adds this base time, in seconds, to the word count divided by the
     * words-per-second rate below.
     */
    @Ignore
    private double readingSpeedBaseTime = 0.9;
    @Ignore
    private double readingSpeedWordsPerSecond = 5.5;

    @Ignore
    final public static String[] colors = {"#26C4B5", "#B175DC", "#1000FF", "#FF428F", "#FFA170", "#56AEB9", "#C80070", "#00379C", "#FF70FC", "#5C98FF"};

    public Message()
    {

    }

    public Message(String senderId, String senderName, String text, long storyId, Integer separator, Integer alwaysFree, Integer mediaWidth, Integer mediaHeight, String videoUrl)
    {
        this.senderId = senderId;
        this.senderName = senderName;
        this.text = text;
        this.storyId = storyId;
        this.separator = separator;
        this.alwaysFree = alwaysFree;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
        this.videoUrl = videoUrl;
    }

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getSenderId()
    {
        return senderId;
    }

    public void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public float getIsTypingIntroDuration()
    {
        return isTypingIntroDuration;
    }

    public void setIsTypingIntroDuration(float sec)
    {
        this.isTypingIntroDuration = sec;
    }

    /**
     * Reading a null value stores 0 in the field, so this getter also writes.
     */
    public Integer getSeparator()
    {
        try
        {
            if (separator == null)
            {
                separator = 0;
            }
        }
        catch (NullPointerException ex)
        {
            separator = 0;
        }
        return separator;
    }

    public void setSeparator(Integer separator)
    {
        this.separator = separator;
    }

    /**
     * Like getSeparator, a null value is replaced by 0 and stored.
     */
    public Integer getAlwaysFree()
    {
        try
        {
            if (alwaysFree == null)
            {
                alwaysFree = 0;
            }
        }
        catch (NullPointerException ex)
        {
            alwaysFree = 0;
        }
        return alwaysFree;
    }

    public void setAlwaysFree(Integer alwaysFree)
    {
        this.alwaysFree = alwaysFree;
    }

    public Integer getMediaWidth()
    {
        return mediaWidth;
    }

    public void setMediaWidth(Integer mediaWidth)
    {
        this.mediaWidth = mediaWidth;
    }

    public Integer getMediaHeight()
    {
        return mediaHeight;
    }

    public void setMediaHeight(Integer mediaHeight)
    {
        this.mediaHeight = mediaHeight;
    }

    public String getVideoUrl()
    {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    public boolean isChargeable()
    {
        return chargeable;
    }

    public void setChargeable(boolean chargeable)
    {
        this.chargeable = chargeable;
    }

    /**
     * Returns the frame nearest a sync point at the given second, or null when opening or reading
     * the file throws. The exception is logged.
     */
    public Bitmap createThumbnailAtTime(String filePath, int timeInSeconds)
    {
        Bitmap bitmap = null;
        try
        {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try
            {
                mediaMetadataRetriever.setDataSource(filePath, new HashMap<String, String>());
                // Seconds become microseconds here, so 3 becomes 3,000,000. The L suffix keeps the
                // product in long arithmetic.
                bitmap = mediaMetadataRetriever.getFrameAtTime(timeInSeconds * 1000000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            finally
            {
                // Releasing in finally frees the retriever even when setDataSource or
                // getFrameAtTime throws.
                mediaMetadataRetriever.release();
            }
        }
        catch (Exception ex)
        {
            MiscHelper.debug("create thumb exception:"+ex.getMessage());
        }

        return bitmap;
    }

    /**
     * Checks run in order: image, then text, then sender id, then a default. A video message
     * without an image or text therefore falls through to the later rules.
     */
    public int getTimeToRead()
    {
        // If image, show for 2 seconds
        if (getImageUrl() != null)
        {
            return 2000;
        }
        // Otherwise, the time to read is based off characters in text
        if (getText() != null && getText().length() > 0)
        {
            // Average English word is 6 letters
            double wordCount = (double) getText().length() / 6;
            // For example, 33 characters make 5.5 words. 5.5 / 5.5 = 1.0, plus 0.9 gives 1.9 s,
            // which is 1900 ms.
            int millisToRead = (int) Math.round((readingSpeedBaseTime + (wordCount / readingSpeedWordsPerSecond)) * 1000);
            return millisToRead;
        }
        // If typing, show for the typing intro duration
        if (getSenderId() != null && !getSenderId().isEmpty())
        {
            // Reached for a sender with no text, the typing case. For example, an intro duration
            // of 1.5 becomes 1500 ms.
            return Math.round(isTypingIntroDuration > 0 ? isTypingIntroDuration * 1000 :
                    2000);
        }
        // fallback to 4 seconds
        return 4000;
    }

    /**
     * For example, a screen 1080 px wide at density 3 turns 17 dp into 51 px and returns 1029. 200
     * is returned when the width is not positive.
     */
    public int getMaxImageWidth(Context context)
    {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, context.getResources().getDisplayMetrics());
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return screenWidth > 0 ? screenWidth - (int) px : 200;
    }

    /**
     * Missing or zero dimensions are set to 200 on the object itself, so the stored sizes change.
     * The width is always maxWidth.
     */
    public Map<String, Integer> mediaSizeThatFits(int maxWidth)
    {
        int defaultSize = 200;
        if (mediaHeight == null || mediaHeight == 0)
        {
            mediaHeight = defaultSize;
        }
        if (mediaWidth == null || mediaWidth == 0)
        {
            mediaWidth = defaultSize;
        }

        double aspectRatio = this.mediaHeight > 0 ? (double) this.mediaWidth / this.mediaHeight : 0;
        Map<String, Integer> size = new HashMap<>();
        if (aspectRatio != 0 && aspectRatio != 1)
        {
            size.put("width", maxWidth);
            // For example, 400×300 media at maxWidth 1029 has ratio 1.333, which gives 771. That
            // is capped at the original 300.
            size.put("height", Math.min((int) (maxWidth / aspectRatio), this.mediaHeight));
        }
        else
        {
            // Square media, including media whose dimensions both defaulted to 200, becomes
            // maxWidth by maxWidth, with no cap.
            size.put("width", maxWidth);
            size.put("height", maxWidth);
        }
        return size;
    }

    /**
     * fetchMessages sets this to -1 for typing messages and 0 otherwise.
     */
    public int getIsTyping()
    {
        return isTyping;
    }

    public void setIsTyping(int isTyping)
    {
        this.isTyping = isTyping;
    }

    public String getPerson()
    {
        return senderName;
    }

    public String getPersonColor()
    {
        return personColor;
    }

    public Bitmap getImage()
    {
        return image;
    }

    /** A copy of the messages fetched for the story of this row id, in story order. */
    public static List<Message> getMessagesByStoryId(Long storyId)
    {
        // This uses the same lock as the put in fetchMessages. The returned list is a new
        // ArrayList, so adding or removing entries leaves the stored list intact, but the Message
        // objects in it are shared. An unknown id gives an empty list.
        synchronized (messagesByStory)
        {
            List<Message> messages = messagesByStory.get(storyId);
            return messages == null ? new ArrayList<Message>() : new ArrayList<>(messages);
        }
    }

    /**
     * Fetches the messages of a story that StoryHelper has stored (its row id is under "storyId"),
     * with their images, for getMessagesByStoryId. Each person gets a colour of their own, and a
     * message from a person that has no text or image becomes a typing notice. Blocks; returns
     * whether the story has messages.
     */
    public static boolean fetchMessages(ParseObject story) throws ParseException
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
        query.whereEqualTo("story", story);
        query.orderByAscending("ordinalInStory");
        // A story with more than 1000 messages yields only the first 1000 by ordinalInStory.
        query.setLimit(1000);
        List<Message> messages = new ArrayList<>();
        List<String> persons = new ArrayList<>();
        for (ParseObject object : query.find())
        {
            // The row id comes from the story, not the message. The Parse booleans become 1 or 0.
            // Media sizes and video URL stay null, so these messages never count as video, and
            // mediaSizeThatFits uses its 200 default.
            Message message = new Message(object.getString("senderId"), object.getString("senderName"), object.getString("text"),
                    story.getLong("storyId"), object.getBoolean("separator") ? 1 : 0, object.getBoolean("alwaysFree") ? 1 : 0, null, null, null);
            message.setImageUrl(object.getString("imageUrl"));
            if (message.getImageUrl() != null)
            {
                // Each image is downloaded on the calling thread in turn. An IOException is logged
                // and leaves image null, but the message is still kept.
                try (InputStream in = new URL(message.getImageUrl()).openStream())
                {
                    message.image = BitmapFactory.decodeStream(in);
                }
                catch (IOException e)
                {
                    MiscHelper.debug("message image: " + e.getMessage());
                }
            }
            if (message.getPerson() != null)
            {
                if (!persons.contains(message.getPerson()))
                {
                    persons.add(message.getPerson());
                }
                // Colours are keyed by sender name, so two senders with the same name share a
                // colour.
                message.personColor = colors[persons.indexOf(message.getPerson()) % colors.length];
            }
            // This must run after setImageUrl, because an image URL changes the type away from
            // typing.
            message.isTyping = message.getMessageType() == TYPE_TYPING ? -1 : 0;
            messages.add(message);
        }
        synchronized (messagesByStory)
        {
            // A later fetch for the same storyId replaces the earlier list.
            messagesByStory.put(story.getLong("storyId"), messages);
        }
        return messages.size() > 0;
    }

    public long getStoryId()
    {
        return storyId;
    }

    public void setStoryId(long storyId)
    {
        this.storyId = storyId;
    }

    /*
     * Helper methods for use in models and templates
     */
    public int getMessageType()
    {
        // An image wins over video, video over separator, and separator over text. Text covers any
        // message with text, or with no sender id. A message with a sender id but no text is a
        // typing notice; for example, sender "a" with text "" is typing.
        if (getImageUrl() != null)
        {
            return TYPE_IMAGE;
        }
        else if (getVideoUrl() != null && !getVideoUrl().isEmpty())
        {
            return TYPE_VIDEO;
        }
        else if (getSeparator() > 0)
        {
            return TYPE_SEPARATOR;
        }
        else if (getText() != null && !getText().isEmpty() || getSenderId() == null || getSenderId().isEmpty())
        {
            return TYPE_TEXT;
        }
        else
        {
            return TYPE_TYPING;
        }
    }

    public int getMessageLayout()
    {
        switch (getMessageType())
        {
            case Message.TYPE_IMAGE:
            {
                return R.layout.message_row_image;
            }
            case Message.TYPE_VIDEO:
            {
                return R.layout.message_row_video;
            }
            case Message.TYPE_TYPING:
            {
                return R.layout.message_row_typing;
            }
            case Message.TYPE_TEXT:
            {
                // A text message from a sender uses the typing row layout. Only senderless text
                // gets message_row.
                if (getSenderId() == null || getSenderId().isEmpty())
                {
                    return R.layout.message_row;
                }
                else
                {
                    return R.layout.message_row_typing;
                }
            }
            case Message.TYPE_SEPARATOR:
            {
                return R.layout.message_separator;
            }
            default:
            {
                // Not reached for the five types getMessageType returns.
                return R.layout.message_row;
            }
        }
    }

    public int getLayoutId()
    {
        // Returns view-type numbers 0 to 6, one per layout kind. Image has two values: 2 when it
        // needs credits and 1 when it is free.
        switch (getMessageType())
        {
            case Message.TYPE_IMAGE:
            {
                // Image requires credits unless it's free (either always free or user is subscribed)
                boolean isPaid = !ConfigHelper.checkIfUserSubscribed() && !(getAlwaysFree() == 1);
                // Only alwaysFree == 1 counts as free, so any other nonzero value still makes the
                // image paid for a user without a subscription.
                return isPaid ? 2 : 1;
            }
            case Message.TYPE_VIDEO:
            {
                // Video requires credits
                return 3;
            }
            case Message.TYPE_SEPARATOR:
            {
                return 5;
            }
            case Message.TYPE_TYPING:
            {
                return 4;
            }
            case Message.TYPE_TEXT:
            {
                // Text with a sender id uses its own layout
                if (getSenderId() == null || getSenderId().isEmpty())
                {
                    // Senderless text is 0; text from a sender is 6, separate from typing at 4.
                    return 0;
                }
                else
                {
                    return 6;
                }
            }
        }
        // Not reached for the five types getMessageType returns.
        return 0;
    }

    @Override
    public String toString()
    {
        // This prints the raw separator field, so it can show null where getSeparator would give
        // 0.
        return "Message{" +
            "sender='" + getSenderName() + '\'' +
            ", text='" + text + '\'' +
            ", separator=" + separator +
            ", chargeable=" + chargeable +
            '}';
    }
}
