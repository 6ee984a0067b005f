/*
 * Static helpers that every screen calls for shared action bar, menu and title work. getThemeId
 * supplies the theme id the screens pass to the other helpers, and handleOptionsItem answers the
 * menu items that all screens share.
 */
package com.mivorio.dev245803.app290233;

import android.app.Activity;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' shared action bar setup, options-menu fallback and title.
 */
final class ActivityHelper {
    /**
     * No instances; every member is static.
     */
    private ActivityHelper() {
    }

    /**
     * Returns the theme resource the screen runs with.
     */
    static int getThemeId(Activity activity) {
        // The application-wide theme from ApplicationInfo, not a theme set on one activity.
        return activity.getApplicationInfo().theme;
    }

    /**
     * Turns the tappable home icon and its up arrow on or off together, so the two flags cannot
     * drift apart.
     */
    static void setHomeButtonEnabled(ActionBar actionBar, boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Called when the screen is created. The action bar keeps the look of the screen's theme.
     */
    static void applyTheme(ActionBar actionBar, int themeId) {
    }

    /**
     * Called when the screen starts; the action bar may be null. It keeps the look of the screen's theme.
     */
    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    /**
     * Handles the items that every screen's options menu shares: About shows dialog 0.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Any other id returns false, so the screen's own handler goes on to check the item.
        if (item.getItemId() == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        return false;
    }

    /**
     * The screen's title, used in share texts.
     */
    static String getActivityTitle(Activity activity, int themeId) {
        // themeId plays no part here; the title comes straight from the activity.
        return activity.getTitle().toString();
    }
}
