/*
 * Base for the app's screens. On start it makes the hosting container visible unless that
 * container has a tag. It keeps a title resource id across instance-state saves, and it defaults
 * the registration and internet requirements to false for subclasses to override.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

public abstract class EtarabFragment extends Fragment {

    private static final String FRAGMENT_TITLE = "FRAGMENT_TITLE";
    private int title;

    @Override
    public void onStart() {
        super.onStart();
        ViewGroup parent = (ViewGroup) getView().getParent();
        // A container that has a tag keeps its current visibility.
        if (parent.getTag() == null) {
            parent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title stays zero until setTitle or a restore sets it.
        if (savedInstanceState != null) {
            title = savedInstanceState.getInt(FRAGMENT_TITLE);
        }
    }

    public abstract void onLanguageChange();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FRAGMENT_TITLE, title);
    }

    public boolean requiresRegistration() {
        return false;
    }

    public boolean requiresInternet() {
        return false;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public int getTitle() {
        return title;
    }
}
