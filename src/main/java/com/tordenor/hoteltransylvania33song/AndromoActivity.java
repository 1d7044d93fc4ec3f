/*
 * Shared setup for the app's screens, driven by abstract hooks that each subclass answers.
 * onCreate runs the layout hook first, then may colour the status bar, install the layout's
 * toolbar and turn on the up button for detail screens or screens with a reachable parent.
 * onPostCreate then reports the toolbar's colours once and schedules the delayed ad load on the
 * decor view's message queue.
 */
package com.tordenor.hoteltransylvania33song;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the layout through the setContentView() hook, makes
 * the layout's toolbar the action bar when isToolbarEnabled(), and reports the toolbar's colours
 * through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen the user can go up to.
     */
    static class ParentHelper {

        /**
         * True when the activity's parent class list names another activity class of this app
         * that exists. The style name picks no behaviour of its own in this build.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            // Each listed name is taken as a simple class name inside the app's package, so "Foo"
            // is tried as com.tordenor.hoteltransylvania33song.Foo.
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                // The screen's own class is skipped, so a screen that lists itself as parent never
                // counts as reachable.
                if (!activity.getClass().getName().equals(prefix + name)) {
                    try {
                        // The name must load and be an Activity subclass; an empty array, or one
                        // holding only unknown names, ends in false.
                        if (Activity.class.isAssignableFrom(Class.forName(prefix + name))) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not a class of this build
                    }
                }
            }
            return false;
        }
    }

    /**
     * Stays null when isToolbarEnabled() is false, which tells onPostCreate to skip the colour
     * report.
     */
    private Toolbar toolbar;

    /**
     * Must set the screen's layout; it runs before the toolbar lookup in onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /**
     * Simple class names of possible parent screens, read by ParentHelper.isReachable.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the screen colours the status bar itself rather than leaving it to the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before the toolbar lookup below, since findViewById searches the
        // content view.
        setContentView();
        // Window.setStatusBarColor exists only from Lollipop, so older devices keep the theme's
        // colour.
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // A detail screen shows up navigation even when no parent class is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    /**
     * Once the views exist the toolbar's colours are reported: its background colour (-1 when it
     * has none) and the text colour of its theme. Ads are loaded after the first layout.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient, an image or a null
            // background reports -1.
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTextColor(toolbar.getContext()));
        }
        // Posting defers the call until the messages already queued have run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen that is closed before the post runs gets no ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Receives the two colours; the base ignores them, and a subclass may override it to tint its
     * own views.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Ads that wait until the screen is shown are loaded here; the base has none.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        // Without an action bar the window title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Finishes an options menu a subclass has inflated. The base adds no entries of its own, so
     * addBaseItems changes nothing in this build.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The Activity default returns true, so the menu a subclass inflated is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
