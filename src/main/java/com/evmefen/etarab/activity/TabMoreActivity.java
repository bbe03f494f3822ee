/*
 * Lists the activity classes from ETarabConfig.getAdditionalTabList and, on a tap, starts the
 * chosen one inside TabMoreGroupActivity, keyed by its class name. Item clicks, the back key and
 * onFinish all go through TabMoreGroupActivity.getInstance(), so that group must already have been
 * created. Every navigation bar control except the title is hidden.
 */
package com.evmefen.etarab.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.adapter.ActivityListAdapter;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.core.Navigatable;
import com.evmefen.etarab.util.Logger;

import java.util.List;

public class TabMoreActivity extends BaseActivity implements Navigatable, AdapterView.OnItemClickListener {
	public static final String TAG = "TabMoreActivity";
	
	private ListView mlistView;
	/**
	 * Both the adapter and onItemClick use this same list, so a row position maps directly to a
	 * class.
	 */
	private List<Class<? extends Activity>> activityList;
	
	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		Logger.i(getClass(), "initializing tab");
		setContentView(R.layout.tab_more);
		
		activityList = ETarabConfig.getAdditionalTabList();
		ListAdapter adapter = new ActivityListAdapter(this, activityList);
		// The empty-list view is hidden outright rather than being left to the ListView.
		findViewById(android.R.id.empty).setVisibility(View.GONE);
	    mlistView = (ListView) findViewById(android.R.id.list);
	    mlistView.setOnItemClickListener(this);
	    
	    mlistView.setAdapter(adapter);
	    
	    initGUI();
	}
	
	private void initGUI() {		
		findViewById(R.id.nav_btn_back).setVisibility(View.GONE);
		findViewById(R.id.nav_btn_sort_order).setVisibility(View.GONE);
		((TextView) findViewById(R.id.nav_title)).setText(getText(R.string.tabMore));
		
		findViewById(R.id.nav_btn_edit).setVisibility(View.GONE);	
	}

	/**
	 * Has no body; the edit button it would serve is hidden in initGUI.
	 */
	@Override
	public void doEdit(android.view.View target) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Class<? extends Activity> clazz = activityList.get(position);
		Intent intent = new Intent(this, clazz);
		// The class name is the group's id for the child. This needs TabMoreGroupActivity to have
		// been created already, since getInstance is null before that.
		TabMoreGroupActivity.getInstance().startActivity(clazz.getName(), intent, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {		
		// Back is consumed (returns true) after asking the group to go back, and every other key
		// goes to the superclass.
		boolean result = true;			
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.onFinish(null);						
		break;
		default:	
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Has no body; the sort order button is hidden in initGUI.
	 */
	@Override
	public void onSortOrder(View target) {		
	}
	@Override
	public void onFinish(View target) {
		TabMoreGroupActivity.getInstance().goBack();
	}
}
