/*
 * A horizontal bar of equally wide buttons, one per ActionItem in enum order, each tagged with its
 * Action. Tapping a button's text passes that Action to the registered Listener. showOnlyActions
 * hides the buttons whose Action is not in a given set, and reloadText resets titles by matching
 * child index to enum ordinal. toggle slides the bar in or out with two loaded animations, and a
 * shared AnimationListener clears the in-progress flag and hides the view once the hide animation
 * ends.
 */
package com.evmefen.etarab.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.R;
import com.evmefen.etarab.entities.Action;

import java.util.Set;

@SuppressLint("NewApi")
public class ActionBar extends LinearLayout {

    /**
     * Receives each tapped Action; while it is null, taps are ignored.
     */
    private Listener listener;

    /**
     * One click handler shared by every button's text; it reads the Action from the clicked view's
     * tag, so setup must build it before createView runs.
     */
    private OnClickListener actionOnClickListener;

    public ActionBar(Context context) {
        super(context);
        setup(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Matches each child by the Action tag set in createView; an empty set hides every button, and
     * a hidden button shows again as soon as a later call includes its Action.
     */
    public void showOnlyActions(Set<Action> actions) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setVisibility(actions.contains(view.getTag()) ? VISIBLE : GONE);
        }
    }

    /**
     * Relies on child i being the button for the ActionItem with ordinal i, which holds because
     * setup adds exactly one child per item in values() order; adding any other child to the bar
     * would break this lookup.
     */
    public void reloadText() {
        ActionBar.ActionItem[] items = ActionBar.ActionItem.values();
        for (ActionBar.ActionItem item : items) {
            ((TextView) getChildAt(item.ordinal()).findViewById(R.id.action)).setText(item.getTitle());

        }
    }

    public interface Listener {
        void onAction(Action action);
    }

    /**
     * Fixed table pairing each Action with its title string and its normal and pressed icons;
     * declaration order sets the button order on screen and the child indexes reloadText relies
     * on.
     */
    private enum ActionItem {
        INFO(Action.INFO, R.string.info, R.drawable.middlebar_buttob_info, R.drawable.middlebar_buttob_info_on),
        PLAY(Action.PLAY, R.string.play, R.drawable.middlebar_buttob_play, R.drawable.middlebar_buttob_play),
        PLAY_ALL(Action.PLAY_ALL, R.string.play_all, R.drawable.middlebar_buttob_play_all,
                R.drawable.middlebar_buttob_play_all_on),

        DOWNLOAD(Action.DOWNLOAD, R.string.download, R.drawable.middlebar_buttob_download,
                R.drawable.middlebar_buttob_download_on),

        DELETE(Action.DELETE, R.string.delete, R.drawable.middlebar_buttob_delete, R.drawable.middlebar_buttob_delete_on),
        ADD_TO_PLAYLIST(Action.ADD_TO_PLAYLIST, R.string.add_to_playlist, R.drawable.middlebar_buttob_add_to_playlist,
                R.drawable.middlebar_buttob_add_to_playlist_on),
        Follow_Artist(Action.Follow_Artist, R.string.follow_artist, R.drawable.follow_artist,
                R.drawable.follow_artist_down),
        SHOW_ALBUM(Action.SHOW_ALBUM, R.string.album, R.drawable.middlebar_buttob_album,
                R.drawable.middlebar_buttob_album_on),
        SHOW_ARTIST(Action.SHOW_ARTIST, R.string.artist, R.drawable.middlebar_buttob_artist,
                R.drawable.middlebar_buttob_artist_on),
        SHARE_TO_SOCIAL(Action.SHARE_TO_SOCIAL, R.string.share, R.drawable.middlebar_buttob_share,
                R.drawable.middlebar_buttob_share_on),
        SORT(Action.SORT, R.string.sort, R.drawable.mainmenu_ml_cache, R.drawable.mainmenu_ml_cache_on),
        ALL_SONGS(Action.ALL_SONGS, R.string.all_songs, R.drawable.middlebar_buttob_album,
                R.drawable.middlebar_buttob_album_on);




        private Action action;
        private int title;

        private int icon;

        private int highlightedIcon;

        ActionItem(Action action, int title, int icon, int highlightedIcon) {
            this.action = action;
            this.title = title;
            this.icon = icon;
            this.highlightedIcon = highlightedIcon;
        }

        public Action getAction() {
            return action;
        }

        public int getTitle() {
            return title;
        }

        public StateListDrawable getIconDrawable(Resources resources) {
            // Each call builds its own drawable, so no two ActionBar views share a pressed state.
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed state must be added before the empty state set, which matches any state;
            // a StateListDrawable uses the first matching entry, so the reverse order would never
            // show the highlighted icon.
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, resources.getDrawable(highlightedIcon));
            stateListDrawable.addState(new int[] {}, resources.getDrawable(icon));
            return stateListDrawable;
        }
    }

    private Animation showBar;
    private Animation hideBar;
    /**
     * True from toggle until either animation ends; while it is set, further toggle calls are
     * ignored, so a show and a hide cannot overlap.
     */
    private boolean animationInProgress;

    private class AnimationListener implements android.view.animation.Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animationInProgress = false;
            // Only the hide animation turns the bar GONE, and only at its end, so the bar stays
            // visible while it slides out.
            if (animation == hideBar) {
                setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public void toggle() {
        if (!animationInProgress) {
            animationInProgress = true;
            if (getVisibility() == GONE) {
                // A GONE view draws nothing, so the bar must be made VISIBLE before the show
                // animation starts.
                setVisibility(VISIBLE);
                startAnimation(showBar);
            } else {
                startAnimation(hideBar);
            }
        }
    }

    private void setup(Context context) {
        setOnClickListener(new EmptyClickListener());

        setupAttributes();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = context.getResources();
        actionOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction((Action) v.getTag());
                }
            }
        };
        for (ActionItem item : ActionItem.values()) {
            View view = createView(item, inflater, res);
            // Width 0 with weight 1 gives every visible button an equal share of the bar's width;
            // GONE buttons take no share, so hiding some widens the rest.
            LayoutParams param = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
            addView(view, param);
        }

        showBar = AnimationUtils.loadAnimation(context, R.anim.show_action_bar);
        hideBar = AnimationUtils.loadAnimation(context, R.anim.hide_action_bar);

        // This local AnimationListener is separate from the Listener field; one instance serves
        // both animations and tells them apart by identity in onAnimationEnd.
        AnimationListener listener = new AnimationListener();
        showBar.setAnimationListener(listener);
        hideBar.setAnimationListener(listener);


    }

    private void setupAttributes() {
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.menu_header);
    }

    private View createView(ActionItem item, LayoutInflater inflater, Resources res) {
        View view = inflater.inflate(R.layout.action_item, null);
        TextView text = (TextView) view.findViewById(R.id.action);
        text.setText(item.getTitle());
        text.setCompoundDrawablesWithIntrinsicBounds(null, item.getIconDrawable(res), null, null);
        // Both the text and its container carry the Action: the text's tag feeds the click
        // handler, and the container's tag drives showOnlyActions.
        text.setOnClickListener(actionOnClickListener);
        text.setTag(item.getAction());
        view.setTag(item.getAction());
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
