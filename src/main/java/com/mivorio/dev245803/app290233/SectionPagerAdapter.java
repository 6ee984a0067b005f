/*
 * Base pager adapter that makes one fragment per cursor row. Subclasses build each fragment from
 * the cursor moved to that row, and without a cursor there are zero pages. instantiateItem records
 * each fragment's row _id in itemKeys and destroyItem removes it. getItemPosition uses that id to
 * look the fragment up in positionIds and tell the pager where it sits now or that it must be
 * recreated.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class SectionPagerAdapter extends FragmentPagerAdapter {
    protected Context context;
    protected Cursor cursor;
    protected boolean cursorValid;
    protected int idColumn;
    protected HashMap itemKeys = new HashMap();
    protected SparseIntArray positionIds;

    public abstract Fragment createFragment(Context context, Cursor cursor);

    public SectionPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        // cursorValid is fixed here and guards every later cursor access.
        this.cursorValid = cursor != null;
        this.cursor = cursor;
        this.context = context;
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id column.
        this.idColumn = this.cursorValid ? cursor.getColumnIndexOrThrow("_id") : -1;
    }

    @Override
    public int getCount() {
        if (this.cursorValid) {
            return this.cursor.getCount();
        }
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        if (!this.cursorValid) {
            return null;
        }
        // createFragment reads whatever row the cursor is on, so this move has to happen first.
        this.cursor.moveToPosition(position);
        return createFragment(this.context, this.cursor);
    }

    public long getItemId(int position) {
        // The row's _id, or the position if the cursor cannot move there. The r7
        // FragmentPagerAdapter tags its fragments by position and does not call this.
        if (this.cursorValid && this.cursor.moveToPosition(position)) {
            return this.cursor.getInt(this.idColumn);
        }
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        this.itemKeys.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object item) {
        Integer itemId = (Integer) this.itemKeys.get(item);
        if (itemId == null || this.positionIds == null) {
            // Unknown items, or a null positionIds, make the pager recreate
            // the fragment.
            return POSITION_NONE;
        }
        // positionIds maps a row id to its current page index, and an id it does not hold gives
        // POSITION_NONE.
        return this.positionIds.get(itemId.intValue(), POSITION_NONE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (!this.cursorValid) {
            // Pages can only be created from a cursor, so a missing cursor or an unreachable row
            // is an error, not an empty page.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (this.cursor.moveToPosition(position)) {
            int id = this.cursor.getInt(this.idColumn);
            Object item = super.instantiateItem(container, position);
            // Keyed by the fragment object, so the same fragment returned again for a page just
            // has its id stored again.
            this.itemKeys.put(item, Integer.valueOf(id));
            return item;
        } else {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
    }
}
