/*
 * View click listener whose onClick does nothing for any view.
 */
package com.evmefen.etarab;

import android.view.View;

public class EmptyClickListener implements View.OnClickListener
{
    @Override
    public void onClick(View view)
    {
    }
}
