/*
 * Stores per-story reading progress as SugarRecord rows keyed by a unique uid. Each row holds 0/1
 * flags for paywall shown, audio played, started, completed, paused and paywall completed, plus a
 * genre and a last-modified time. Static helpers look a row up by uid, read a flag, or change
 * flags and update the row, creating it when it is missing. started and completed move in step:
 * starting sets started=1 and completed=0, and completing does the reverse.
 * getCurrentlyReadingUids lists the rows in between, most recently modified first.
 */
package tv.zalbevik.hooked.models;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;

import tv.zalbevik.hooked.core.network.NewStory;

public class StoryLog extends SugarRecord
{
    @Unique
    private String uid;
    private int paywall;
    private int audioplayed;
    private int started;
    private int completed;
    private int paused;
    private int paywallCompleted;
    private String genre;
    // EpochMilli of when the story was last modified
    private long lastModified;

    public StoryLog()
    {
    }

    public StoryLog(String uid, int paywall, int audioplayed, int started, int completed, int paused, int paywallCompleted, String genre, long lastModified)
    {
        this.uid = uid;
        this.paywall = paywall;
        this.audioplayed = audioplayed;
        this.started = started;
        this.completed = completed;
        this.paused = paused;
        this.genre = genre;
        this.paywallCompleted = paywallCompleted;
        this.lastModified = lastModified;
    }

    public String getGenre()
    {
        return genre;
    }

    public void setGenre(String genre)
    {
        this.genre = genre;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public int getPaywall()
    {
        return paywall;
    }

    public void setPaywall(int paywall)
    {
        this.paywall = paywall;
    }

    public int getAudioplayed()
    {
        return audioplayed;
    }

    public void setAudioplayed(int audioplayed)
    {
        this.audioplayed = audioplayed;
    }

    public int getStarted()
    {
        return started;
    }

    public void setStarted(int started)
    {
        this.started = started;
    }

    public int getCompleted()
    {
        return completed;
    }

    public void setCompleted(int completed)
    {
        this.completed = completed;
    }

    public int getPaused()
    {
        return paused;
    }

    public void setPaused(int paused)
    {
        this.paused = paused;
    }

    public void setPaywallCompleted(int paywallCompleted)
    {
        this.paywallCompleted = paywallCompleted;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    public static StoryLog getStoryByUid(String uid)
    {
        // The uid is bound as a query argument. Because uid is unique, the first match is the only
        // one, and no row gives null.
        List<StoryLog> list = Select.from(StoryLog.class).where("uid=?", new String[]{uid}).list();
        if (list != null && list.size() > 0)
        {
            return list.get(0);
        }
        return null;
    }

    public static boolean isStoryPaywallAlreadyCompleted(String uid)
    {
        StoryLog storyLog = getStoryByUid(uid);
        return storyLog != null && storyLog.paywallCompleted == 1;
    }

    public static boolean isStoryAlreadyCompletedAndNotRestarted(String uid)
    {
        StoryLog storyLog = getStoryByUid(uid);
        // setCompleted clears started, so a later setStarted, a restart, makes this false again.
        return storyLog != null && storyLog.completed == 1 && storyLog.started == 0;
    }

    public static boolean isStoryAlreadyCompleted(String uid)
    {
        StoryLog storyLog = getStoryByUid(uid);
        return storyLog != null && storyLog.completed == 1;
    }

    /**
     * An existing row gets only its audioplayed flag. A new row is also marked started, with a
     * null genre.
     */
    public static void setAudioPlayed(String uid)
    {
        StoryLog storyLog = getStoryByUid(uid);
        if (storyLog != null)
        {
            storyLog.setAudioplayed(1);
            storyLog.update();
        }
        else
        {
            // no existing log, so the genre is unknown
            new StoryLog(uid, 0, 1, 1, 0, 0, 0, null, System.currentTimeMillis()).save();
        }
    }

    public static boolean checkIsAudioPlayed(String uid)
    {
        try
        {
            StoryLog storyLog = getStoryByUid(uid);
            return storyLog != null && storyLog.getAudioplayed() != 0;
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }

    public static boolean checkIsPaywallShowed(String uid)
    {
        StoryLog storyLog = getStoryByUid(uid);
        return storyLog != null && storyLog.getPaywall() != 0;
    }

    /**
     * Returns false when the story was already started; only the timestamp is refreshed then. It
     * also returns false when saving a new row gives an id of 0 or less. Restarting a completed
     * story clears completed. genre is used only for a new row.
     */
    public static Boolean setStarted(String uid, String genre)
    {
        StoryLog storyLog = getStoryByUid(uid);
        if (storyLog != null)
        {
            storyLog.setLastModified(System.currentTimeMillis());
            if (storyLog.getStarted() == 1)
            {
                // story already started
                storyLog.update();
                return false;
            }
            storyLog.setStarted(1);
            storyLog.setCompleted(0);

            storyLog.update();
        }
        else if (new StoryLog(uid, 0, 0, 1, 0, 0, 0, genre, System.currentTimeMillis()).save() <= 0)
        {
            return false;
        }
        return true;
    }

    public static Boolean setCompleted(NewStory newStory)
    {
        StoryLog storyLog = getStoryByUid(newStory.getUid());
        // The genre is read only for a new row.
        return storyLog != null ? setCompleted(storyLog) : saveCompleted(newStory.getUid(), newStory.getGenre().getName());
    }

    /** The same for a story known by its uid and genre name. */
    public static Boolean setCompleted(String uid, String genre)
    {
        StoryLog storyLog = getStoryByUid(uid);
        return storyLog != null ? setCompleted(storyLog) : saveCompleted(uid, genre);
    }

    /**
     * Both branches clear started and set paywallCompleted. Only the first completion sets
     * completed and returns true. paused and lastModified are left as they are.
     */
    private static Boolean setCompleted(StoryLog storyLog)
    {
        if (storyLog.getCompleted() == 1)
        {
            // story already completed
            storyLog.setStarted(0);
            storyLog.setPaywallCompleted(1);
            storyLog.update();
            return false;
        }

        storyLog.setStarted(0);
        storyLog.setCompleted(1);
        storyLog.setPaywallCompleted(1);
        storyLog.update();
        return true;
    }

    private static Boolean saveCompleted(String uid, String genre)
    {
        // The save result is not checked, so this always returns true.
        new StoryLog(uid, 0, 0, 0, 1, 0, 1, genre, System.currentTimeMillis()).save();
        return true;
    }

    /**
     * Returns true only when this call changed the flag. Rows that are not started, or are already
     * paused, are left alone.
     */
    public static Boolean setPaused(String uid)
    {
        StoryLog storyLog = getStoryByUid(uid);
        if (storyLog != null && storyLog.getPaused() == 0 && storyLog.getStarted() == 1)
        {
            storyLog.setPaused(1);
            storyLog.update();
            return true;
        }
        return false;
    }

    public static Boolean setUnPaused(String uid)
    {
        StoryLog storyLog = getStoryByUid(uid);
        if (storyLog != null && storyLog.getPaused() == 1)
        {
            storyLog.setPaused(0);
            storyLog.update();
            return true;
        }
        return false;
    }

    public static ArrayList<String> getCurrentlyReadingUids()
    {
        // Lists stories started and not completed, newest modification first. No rows gives an
        // empty list, never null.
        List<StoryLog> list = Select.from(StoryLog.class).where("started=1 AND completed=0").orderBy("LAST_MODIFIED DESC").list();
        ArrayList<String> storyUids = new ArrayList<>();
        if (list != null && list.size() > 0)
        {
            for (StoryLog storyLog : list)
            {
                storyUids.add(storyLog.getUid());
            }
        }
        return storyUids;
    }
}
