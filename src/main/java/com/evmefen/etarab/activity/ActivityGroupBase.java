package com.evmefen.etarab.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.evmefen.etarab.util.CallBack;
import com.evmefen.etarab.util.Logger;

import java.util.Stack;

/**
 * Keeps a stack of child views so one tab can show a chain of activities and step back through
 * them.
 */
public class ActivityGroupBase extends ActivityGroup {

    private static class ActivityInfo {
        private View    view;
        private CallBack callBack;

        public ActivityInfo(View view, CallBack callBack) {
            this.view = view;
            this.callBack = callBack;
        }

        public final View getView() {
            return view;
        }

        public final CallBack getCallBack() {
            return callBack;
        }

        @Override
        public String toString() {
            return String.format("View id = %d and callback = %s", view.getId(), callBack);
        }

    }

    /**
     * The top entry is the view on screen; every startActivity pushes one and goBack pops one.
     */
    protected Stack<ActivityInfo> history = new Stack<ActivityInfo>();

    public final Stack<ActivityInfo> getHistory() {
        return history;
    }

    /**
     * The callback runs when goBack pops this entry, after the previous view is shown again; null
     * means none.
     */
    public void startActivity(String id, Intent intent, CallBack callBack) {
        // send FLAG_ACTIVITY_CLEAR_TOP when starting a new intent in
        // ActivityGroup to avoid creating activities and let
        // LocalActivityManager call onResume and onCreate if necessary.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Logger.i(ActivityGroup.class, "Start activity with id " + id);
        View view = getLocalActivityManager().startActivity(id, intent).getDecorView();

        // add to stack for going back later
        getHistory().push(new ActivityInfo(view, callBack));
        // and last show this view
        setContentView(view);
    }

    public void goBack() {
        // The bottom entry is never popped; with one entry or none, the whole group finishes.
        if (getHistory().size() > 1) {
            ActivityInfo current = getHistory().pop();
            CallBack callBack = current.getCallBack();

            ActivityInfo previous = getHistory().peek();
            Logger.i(ActivityGroup.class, "Start activity with id " + previous);
            setContentView(previous.getView());
            // The callback runs after the previous view is back on screen, so it can refresh that
            // view.
            if (callBack != null) {
                callBack.execute();
            }
        } else {
            finish();
        }
    }

    /**
     * Overrides the default implementation for KeyEvent.KEYCODE_BACK so that
     * when the back button is pressed, the previous activity of the group is
     * shown again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.d(getClass(), "back button pressed");
            goBack();
            // Consumed so the system does not also finish the group.
            returnValue = true;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

}
