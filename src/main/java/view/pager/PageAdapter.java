/*
 * Abstract base for a paging adapter: subclasses report the page count, update and destroy pages
 * in a container, match views to page objects, bracket changes with startUpdate and finishUpdate,
 * and save or restore their state.
 */
package view.pager;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滑动适配器
 */

public abstract class PageAdapter {
    /** 唯一的观察 */
    private final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract void updateItem(ViewGroup container, int position, Object object);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract void finishUpdate(ViewGroup container);

    public abstract void startUpdate(ViewGroup container);

    public abstract void restoreState(Parcelable state, ClassLoader loader);

    public abstract Parcelable saveState();

    public void registerDataSetObserver(DataSetObserver observer) {
        synchronized (this) {
        }
    }

    /**
     * @return 始终返回-1
     */
    public int getItemPosition() {
        return -1;
    }

    /**
     * Takes no position, so one width value applies to every page unless a subclass overrides it.
     */
    public float getPageWidth() {
        return 1;
    }
}
