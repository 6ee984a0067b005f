/*
 * Launcher screen built on ActionBarSherlock's list activity. DashboardAdapter supplies the rows.
 * A tapped position indexes SCREENS to choose the activity to start. The adapter is created in
 * onCreate and released in onDestroy, so it is non-null while the activity lives.
 */
package com.mivorio.dev245803.app290233;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The launcher: lists the app's screens through DashboardAdapter and opens the one whose row is tapped.
 */
public class DashboardActivity extends SherlockListActivity {
    // The screens in the order of the activity_titles array.
    private static final Class<?>[] SCREENS = {Radio40260.class, Radio40261.class, Radio40262.class, Radio40263.class, Youtube74253.class};
    private DashboardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new DashboardAdapter(this);
        setListAdapter(this.adapter);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position must be below SCREENS.length, so the adapter may show no more rows than
        // SCREENS has; a later row would throw ArrayIndexOutOfBoundsException.
        startActivity(new Intent(this, SCREENS[position]));
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, while the activity is still intact.
        this.adapter.release();
        super.onDestroy();
    }
}
