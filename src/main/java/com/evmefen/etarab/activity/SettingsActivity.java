/*
 * Preferences screen inside the More tab group, holding one checkbox for high audio quality. The
 * box is filled from ETarabConfig in onCreate and written back in onPause, so a change is stored
 * each time the screen leaves the foreground. Back navigation goes through TabMoreGroupActivity.
 */
package com.evmefen.etarab.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evmefen.etarab.R;
import com.evmefen.etarab.config.ETarabConfig;
import com.evmefen.etarab.core.Navigatable;

public class SettingsActivity extends BaseActivity implements Navigatable {

  private CheckBox btnQuality;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.preferences);

    btnQuality = (CheckBox) findViewById(R.id.pref_quality);
    btnQuality.setChecked(ETarabConfig.isHighQuality(this));
    initGUI();

  }

  private void initGUI() {
    // btn back
    findViewById(R.id.nav_btn_back).setVisibility(View.VISIBLE);
    ((Button) findViewById(R.id.nav_btn_back)).setText(R.string.tabMore);
    findViewById(R.id.nav_btn_sort_order).setVisibility(View.INVISIBLE);
    // title
    ((TextView) findViewById(R.id.nav_title)).setText(getText(R.string.preferences));
    findViewById(R.id.nav_btn_edit).setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onPause() {
    // Saved on every pause, so the stored setting follows the checkbox even if the screen is
    // destroyed afterwards.
    ETarabConfig.setQuality(this, btnQuality.isChecked());
    super.onPause();
  }

  /**
   * The edit and sort-order buttons are hidden on this screen, so these Navigatable hooks do
   * nothing.
   */
  @Override
  public void doEdit(View target) {

  }

  @Override
  public void onSortOrder(View target) {

  }

  @Override
  public void onFinish(View target) {
    TabMoreGroupActivity.getInstance().goBack();

  }
}
