/*
 * Broadcasts an error code with an optional message, tagged with the ExceptionEvent type extra so
 * GenericBroadcastReceiver routes it to the listener registered for that type.
 */
package com.evmefen.etarab.event;

import android.content.Intent;

public class ExceptionEvent extends GenericEvent
{

    public static final String EVENT_TYPE = "ExceptionEvent";
    private static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
    private static final String KEY_ERROR_META = "KEY_ERROR_META";

    /**
     * The implicit GenericEvent() call sets the shared GenericEvent action, so routing relies on
     * the type extra put here.
     */
    public ExceptionEvent(int errorCode)
    {
        putExtra(GenericEvent.KEY_EVENT_TYPE, EVENT_TYPE);
        putExtra(KEY_ERROR_CODE, errorCode);
    }

    public ExceptionEvent(int errorCode, String msg)
    {
        putExtra(GenericEvent.KEY_EVENT_TYPE, EVENT_TYPE);
        putExtra(KEY_ERROR_CODE, errorCode);
        putExtra(KEY_ERROR_META, msg);
    }

    public ExceptionEvent(Intent i)
    {
        super(i);
    }

    public int getErrorCode()
    {
        // Returns 0 when no code was stored.
        return getIntExtra(KEY_ERROR_CODE, 0);
    }

    public String getMessage()
    {
        return getStringExtra(KEY_ERROR_META);
    }

    @Override
    public void execute()
    {
        handleException(new ExceptionEvent(this));
    }

    private void handleException(ExceptionEvent exceptionEvent)
    {
    }
}
