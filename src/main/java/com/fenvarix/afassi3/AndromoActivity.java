/*
 * Base screen class: on creation it sets the subclass's content, then configures the support
 * action bar through abstract hooks, either showing an up button and reporting the toolbar colors
 * or hiding the bar. Each resume logs a View analytics event with the subclass's type and title.
 */
package com.fenvarix.afassi3;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content and the toolbar, and asks the subclass through its
 * hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to one of its parent classes.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String flavor) {
            // Returns true at the first parent class name that can be loaded; an empty array or no
            // loadable class gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not part of this app
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected void onToolbarSwatchReady(int color, int darkColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set before the action bar is fetched; with no action bar, neither the up
        // button nor onToolbarSwatchReady is applied.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                // Subclasses get the theme's default color and colorPrimaryDark as the toolbar
                // color pair.
                onToolbarSwatchReady(ThemeUtils.getDefaultColor(this), ContextCompat.getColor(this, R.color.colorPrimaryDark));
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen logs another view.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when the framework's result and showMenu are both true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }
}
