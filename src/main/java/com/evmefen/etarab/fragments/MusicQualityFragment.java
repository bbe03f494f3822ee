/*
 * Edits the music quality preference with two radio buttons. onStart checks the button that
 * matches the stored setting, and a click on either button writes the choice back.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.Utils;

public class MusicQualityFragment extends EtarabFragment {

    private RadioButton highQuality;

    private RadioButton lowQuality;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.music_quality, container, false);
        // One listener serves both buttons and tells them apart by identity.
        QualityChangeListener listener = new QualityChangeListener();
        highQuality = (RadioButton) root.findViewById(R.id.high_quality);
        highQuality.setOnClickListener(listener);
        lowQuality = (RadioButton) root.findViewById(R.id.low_quality);
        lowQuality.setOnClickListener(listener);
        Utils.setupCompoundButtonTextPadding(highQuality);
        Utils.setupCompoundButtonTextPadding(lowQuality);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The state is reloaded from preferences on each start, so a change made elsewhere is
        // shown.
        if (Preferences.isHighQualityMusic()) {
            highQuality.setChecked(true);
        } else {
            lowQuality.setChecked(true);
        }
    }

    @Override
    public void onLanguageChange() {
        highQuality.setText(R.string.high_quality_songs);
        lowQuality.setText(R.string.low_quality_songs);
    }

    private class QualityChangeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Stores true only when the high quality button was clicked; a click on the low one
            // stores false.
            Preferences.setHighQualityMusic(v == highQuality);
        }
    }
}
