/*
 * Carries a snapshot of player state as a broadcastable Intent whose action is the class name. The
 * snapshot holds playback position and duration, which transport controls are enabled, the track
 * title, artwork URL, share id and preview flag, all stored as extras under fixed keys. The sender
 * fills it with the setters. A receiver wraps the received Intent with the copying constructor and
 * reads the same extras back, getting false, 0 or null for anything never set.
 */
package com.evmefen.etarab.event;

import android.content.Intent;
import android.text.format.DateFormat;

import com.evmefen.etarab.config.ETarabConfig;

import java.util.Date;

public class AudioStateEvent extends Intent
{
    private static final String HAS_MEDIA_PROGRESS ="HAS_MEDIA_PROGRESS";
    /**
     * Fully qualified class name, used as the action by the no-argument constructor.
     */
    public static final String NAME = AudioStateEvent.class.getName();

    private static final String POSITION = "POSITION";
    private static final String DURATION = "DURATION";

    private static final String CAN_PLAY = "CAN_PLAY";
    private static final String CAN_PAUSE = "CAN_PAUSE";
    private static final String CAN_NEXT = "CAN_NEXT";
    private static final String CAN_PREV = "CAN_PREV";

    private static final String TITLE = "TITLE";
    private static final String ARTWORK_URL = "ARTWORK_URL";
    private static final String IS_PREVIEW = "IS_PREVIEW";
    private static final String SHARE_ID = "SHARE_ID";


    public AudioStateEvent()
    {
        super(NAME);
    }


    /**
     * Wraps an incoming Intent so its action and extras can be read through the typed getters.
     */
    public AudioStateEvent(Intent i)
    {
        super(i);
    }

    public boolean isPreview()
    {
        return getBooleanExtra(IS_PREVIEW, false);
    }

    public void setIsPreview(boolean isPreview)
    {
        putExtra(IS_PREVIEW, isPreview);
    }

    public void setTitle(String title)
    {
        putExtra(TITLE, title);
    }

    public String getTitle()
    {
        return getStringExtra(TITLE);
    }

    public void setShareId( String shareId)
    {
        putExtra(SHARE_ID, shareId);
    }

    public String getShareId()
    {
        return getStringExtra(SHARE_ID);
    }

    public void setArtworkUrl(String artwork)
    {
        putExtra(ARTWORK_URL, artwork);
    }

    public String getArtworkUrl()
    {
        return getStringExtra(ARTWORK_URL);
    }

    public String getDurationStr()
    {
        // The duration is passed to Date as milliseconds and formatted with the pattern from
        // ETarabConfig, so an unset duration formats Date(0).
        return DateFormat.format(ETarabConfig.getTimeFormat(), new Date(getDuration())).toString();
    }

    public boolean hasMediaProgress()
    {
        return getBooleanExtra(HAS_MEDIA_PROGRESS,false);
    }

    public void setHasMediaProgress(boolean hasMediaProgress)
    {
        putExtra(HAS_MEDIA_PROGRESS,hasMediaProgress);
    }

    /**
     * Position and duration are int extras, read back as 0 when absent. Treated as milliseconds,
     * as getDurationStr treats the duration, an int holds at most about 24.8 days.
     */
    public int getPosition()
    {
        return getIntExtra(POSITION, 0);
    }

    public void setPosition(int position)
    {
        putExtra(POSITION, position);
    }

    public int getDuration()
    {
        return getIntExtra(DURATION, 0);
    }

    public void setDuration(int duration)
    {
        putExtra(DURATION, duration);
    }

    /**
     * Each capability flag reads false when unset, so a freshly built event reports every control
     * disabled.
     */
    public boolean isCanPlay()
    {
        return getBooleanExtra(CAN_PLAY, false);
    }

    public void setCanPlay(boolean canPlay)
    {
        putExtra(CAN_PLAY, canPlay);
    }

    public boolean isCanPause()
    {
        return getBooleanExtra(CAN_PAUSE, false);
    }

    public void setCanPause(boolean canPause)
    {
        putExtra(CAN_PAUSE, canPause);
    }

    public boolean isCanNext()
    {
        return getBooleanExtra(CAN_NEXT, false);
    }

    public void setCanNext(boolean canNext)
    {
        putExtra(CAN_NEXT, canNext);
    }

    public boolean isCanPrev()
    {
        return getBooleanExtra(CAN_PREV, false);
    }

    public void setCanPrev(boolean canPrev)
    {
        putExtra(CAN_PREV, canPrev);
    }


}
