package com.zalrefen.songs.ikhits;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: it sets the subclass's content view and its toolbar, and tells
 * the subclass the toolbar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeHelper {
        /** Whether the app's theme is of the given type, as the theme_type string names it. */
        public boolean isThemeType(Context context, String type) {
            // Exact, case-sensitive match; a null type never matches.
            return context.getString(R.string.theme_type).equals(type);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before the toolbar is looked up in it.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the window's own action bar, if it has one.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Once the subclass has built its views, it may style them after the toolbar
        if (isToolbarEnabled()) {
            // The theme's primary colour serves as the toolbar colour; the second colour is not
            // known here, so it is -1.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        // With no action bar, the title goes to the window instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its items; this base adds no
     * items of its own, whatever the flag.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded after the start; the base shows no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's colour and the text colour to use on it, -1 for either when unknown.
     */
    protected abstract void onToolbarSwatchReady(int vibrantColor, int primaryColor);

    /** Sets the activity's layout. */
    protected abstract void setContentView();
}
