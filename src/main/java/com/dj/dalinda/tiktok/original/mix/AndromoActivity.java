/*
 * Base screen that subclasses fill in. onCreate lets the subclass set its layout, then installs
 * the toolbar as the action bar and shows Up when a parent screen is reachable. onPostCreate reads
 * the toolbar's background colour and the toolbar theme's title colour and passes both to
 * onToolbarSwatchReady, with -1 for either one when it is unknown. onStart starts analytics once
 * per process and records a page view on every start. Up resolves the first loadable class from
 * getParentClassNamesArray, brings it forward and finishes this screen.
 */
package com.dj.dalinda.tiktok.original.mix;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of the app's screens: content, toolbar, Up navigation and analytics. */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Static, so the launch call in onStart runs once per process and not once per screen.
     */
    private static boolean analyticsStarted;

    /** Tells whether a screen can navigate Up to one of its parent screens. */
    static class ParentHelper {
        boolean isReachable(AndromoActivity activity, String style) {
            // The style argument is not used: a screen counts as reachable exactly when a listed
            // parent class can be loaded.
            return activity.getParentClass() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /** Called once the toolbar is set up, with its background and title colours (-1 when unknown). */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout needs a toolbar view and isToolbarEnabled must return true. setContentView
        // has already run above, so findViewById can find the toolbar.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            // Only a plain ColorDrawable yields a colour. Any other background, such as an image,
            // is reported as -1.
            int backgroundColor = toolbar.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute the foreground is -1. Otherwise it is the primary
            // text colour of a context themed with that style.
            int foregroundColor = toolbarTheme == 0 ? -1
                : ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            onToolbarSwatchReady(backgroundColor, foregroundColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!analyticsStarted) {
            analyticsStarted = true;
            com.flurry.android.a.a(new AppLaunchListener());
        }
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                // CLEAR_TOP brings an existing parent instance forward instead of stacking a new
                // one. This screen finishes even when no parent class loads.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class named in getParentClassNamesArray() that can be loaded, or null. */
    private Class<?> getParentClass() {
        // The first name that loads wins and names that fail to load are skipped. A null array, or
        // one with no loadable name, gives null.
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }
}
