/*
 * Base activity that adds nothing to creation and defines result codes for an error (3) and a
 * missing id (4).
 */
package com.evmefen.etarab.activity;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    public static final int ACTIVITY_RESULT_ERROR = 3;
    public static final int ACTIVITY_RESULT_NO_ID = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
