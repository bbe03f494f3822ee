/*
 * Builds an explicit Intent that opens NewsDetailsActivity, carrying a news Message's title, link,
 * description and date as extras. The receiving side reads them back through the copying
 * constructor.
 */
package com.evmefen.etarab.event;

import android.content.Context;
import android.content.Intent;

import com.evmefen.etarab.activity.NewsDetailsActivity;
import com.evmefen.etarab.xml.Message;

public class NewsDetailsAction extends Intent
{
    public static String NAME = NewsDetailsAction.class.getName();


    private String TITLE = "TITLE";
    private String LINK = "LINK";
    private String DESC = "DESC";
    private String DATE = "DATE";

    public NewsDetailsAction(Context ctx,Message msg)
    {
        super(ctx,NewsDetailsActivity.class);

        // A null message yields an Intent with no extras, so every getter returns null. A null
        // link is likewise left unset rather than converted.
        if (msg != null)
        {
            putExtra(TITLE, msg.getTitle());

            if (msg.getLink() != null)
            {
                putExtra(LINK, msg.getLink().toExternalForm());
            }

            putExtra(DESC, msg.getDescription());

            putExtra(DATE, msg.getDate());
        }
    }

    public NewsDetailsAction(Intent i)
    {
        super(i);
    }

    public String getTitle()
    {
        return getStringExtra(TITLE);
    }

    public String getLink()
    {
        return getStringExtra(LINK);
    }

    public String getDescription()
    {
        return getStringExtra(DESC);

    }

    public String getDate()
    {
        return getStringExtra(DATE);
    }

}
