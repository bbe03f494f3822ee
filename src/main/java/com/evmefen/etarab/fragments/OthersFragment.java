/*
 * Runs a settings screen with two checkboxes, two buttons and a sign-in caption. onCreateView
 * binds the views to one shared click listener, and onStart reloads the checkbox states and the
 * caption each time the fragment becomes visible. Checkbox clicks write their new state straight
 * back to Preferences, the friends button starts a share, and the purchases button restores
 * purchases after a confirmation dialog.
 */
package com.evmefen.etarab.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evmefen.etarab.FacebookUtils;
import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.SerializableRunnable;
import com.evmefen.etarab.ShareUtils;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;

public class OthersFragment extends EtarabFragment {

	private CheckBox shareFacebook;
	private CheckBox shareAirplane;
	private Button  shareFriends;
	private Button my_purchases;
	private TextView caption;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.other, container, false);
		// One listener serves all four controls and tells them apart by comparing the clicked view
		// with the stored fields.
		ShareListener listener = new ShareListener();
		shareFacebook =  (CheckBox) root.findViewById(R.id.share_facebook);
		shareFacebook.setOnClickListener(listener );
		shareAirplane =   (CheckBox) root.findViewById(R.id.share_airplane);
		shareAirplane.setOnClickListener(listener);
		shareFriends=  (Button) root.findViewById(R.id.share_friends);
		shareFriends.setOnClickListener(listener);
		my_purchases = (Button) root.findViewById(R.id.my_purchases);
		my_purchases.setOnClickListener(listener);
		caption = (TextView)root.findViewById(R.id.caption);
		
		Utils.setupCompoundButtonTextPadding(shareFacebook);
		Utils.setupCompoundButtonTextPadding(shareAirplane);
		return root;
		
	}
	@Override
	public void onStart() {
		super.onStart();
		// Preferences stays the source of truth, so changes made elsewhere show up here on every
		// start.
		shareFacebook.setChecked(Preferences.isShareFacebook());
		shareAirplane.setChecked(Preferences.isEnforceAirplane());
		String text ="";
		// A Cloud login takes priority over Facebook, and the shown name is the saved USERNAME, or
		// "" if none is stored.
		if(Cloud.INSTANCE.isLoggedIn()){
			text = getResources().getString(R.string.signed_in)+" "+
			  Preferences.getPreferences().getString("USERNAME", "");
		}else{
			if(FacebookUtils.INSTANCE.isLoggedIn()){
			// A Facebook login with an empty email leaves text as "", so the caption is blank
			// rather than showing no_sign.
			if(!FacebookUtils.INSTANCE.getEmail().equals("")){
				text = getResources().getString(R.string.signed_in)+" "+
						  FacebookUtils.INSTANCE.getEmail();
			}}else{
				text = getResources().getString(R.string.no_sign);
			}
		}
		caption.setText(text);
	}
	
	private class ShareListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v==my_purchases){
				// The restore runs only if the user confirms the dialog.
				Utils.showQuestionDialog(R.string.restore_songs_confirm, R.string.ok, R.string.cancel, new SerializableRunnable(){
					@Override
					public void run() {
						Utils.restoreMyPurchases();
					}});
			}else if(v==shareFriends){
				ShareUtils.INSTANCE.shareByOther();	
			}else if(v==shareFacebook){
				// A CheckBox has already toggled by the time its click listener runs, so
				// isChecked() is the new value to save.
				Preferences.setShareFacebook(shareFacebook.isChecked());
			}else if(v == shareAirplane){
				Preferences.setEnforceAirplane(shareAirplane.isChecked());
			}
		}
		
		
		
	}
	@Override
	public void onLanguageChange() {
		shareFacebook.setText(R.string.share_facebook);
		shareAirplane.setText(R.string.share_airplane);
		shareFriends.setText(R.string.share_friends);
		my_purchases.setText(R.string.my_purchases);
		caption.setText(Cloud.INSTANCE.isLoggedIn() ? getResources().getString(R.string.signed_in)+" "+
			  Preferences.getPreferences().getString("USERNAME", "") : getResources().getString(R.string.no_sign));
	}
}
