/*
 * Shows a single message string, chosen by the factory as either the registration-required notice
 * or the no-internet notice.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.R;

public class MessageFragment extends EtarabFragment {

    private static final String TEXT_ID = "TEXT_ID";
    /**
     * The resource id is kept, not the text, so onLanguageChange can resolve it again in the
     * current language.
     */
    private int textId;
    private TextView text;

    public static MessageFragment createRequireRegistrationFragment() {
        return create(R.string.require_registration);
    }

    public static MessageFragment createNoInternetFragment() {
        return create(R.string.no_internet);
    }

    private static MessageFragment create(int message) {
        Bundle args = new Bundle();
        args.putInt(TEXT_ID, message);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.message_screen, container, false);
        // Read when the view is inflated, so the id is set by the time onLanguageChange can run on
        // this text view.
        textId = getArguments().getInt(TEXT_ID);
        root.setOnClickListener(new EmptyClickListener());
        text = (TextView) root.findViewById(R.id.text);
        text.setText(textId);
        return root;
    }

    @Override
    public void onLanguageChange() {
        text.setText(textId);
    }
}
