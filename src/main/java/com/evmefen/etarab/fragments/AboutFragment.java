package com.evmefen.etarab.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.UserApplication;

/**
 * Text is rebuilt both on creation and on language change, so the resources follow the new locale.
 */
public class AboutFragment extends EtarabFragment {

    private TextView copyright;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.about_screen, container, false);

        copyright = (TextView) root.findViewById(R.id.copyright_text);
        reloadText();

        return root;
    }

    @Override
    public void onLanguageChange() {
        reloadText();
    }

    /**
     * If the package lookup fails, it only logs, and the text view keeps its previous content.
     */
    private void reloadText() {
        Context context = UserApplication.getInstance();
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            version = String.format(getResources().getString(R.string.copyright), version);

            copyright.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AboutFragment", "Bad", e);
        }
    }
}
