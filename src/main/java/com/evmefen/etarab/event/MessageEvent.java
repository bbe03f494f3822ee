/*
 * Wraps a text message in an event whose action is EVENT_TYPE rather than the shared filter
 * action, and whose execute does nothing.
 */
package com.evmefen.etarab.event;

import android.content.Intent;

public class MessageEvent extends GenericEvent
{

    public static final String EVENT_TYPE = "ExceptionEvent";
    private static final String KEY_MSG = "KEY_MSG";

    public MessageEvent(String message)
    {
        super(EVENT_TYPE);
        putExtra(KEY_MSG, message);
    }

    public MessageEvent(Intent o)
    {
        super(o);
    }

    @Override
    public void execute()
    {

    }
}
