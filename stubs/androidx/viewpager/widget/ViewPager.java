// Stand-in for androidx's ViewPager: shows one page of its PageAdapter at a time, pages by
// setCurrentItem and by a horizontal swipe, and tells its listener the selected page.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import view.pager.PageAdapter;

public class ViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public PageAdapter adapter;
    public OnPageChangeListener listener;
    public int currentItem;
    public float downX, downY;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Each page's view is added to this pager in page order. */
    public void setAdapter(PageAdapter pageAdapter) {
        adapter = pageAdapter;
        adapter.startUpdate(this);
        for (int position = 0; position < adapter.getCount(); position++) {
            adapter.updateItem(this, position, null);
        }
        adapter.finishUpdate(this);
        showCurrent();
    }

    public void setOnPageChangeListener(OnPageChangeListener pageListener) {
        listener = pageListener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || item < 0 || item >= adapter.getCount()) return;
        boolean changed = item != currentItem;
        currentItem = item;
        showCurrent();
        if (changed && listener != null) listener.onPageSelected(item);
    }

    public void showCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == currentItem ? VISIBLE : GONE);
        }
    }

    /** Page views may arrive after setAdapter, when their fragments get their views. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrent();
    }

    /** A mostly horizontal move of over 100 px turns the page: leftward to the next one. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (Math.abs(dx) > 100 && Math.abs(dx) > 2 * Math.abs(dy)) {
                setCurrentItem(currentItem + (dx < 0 ? 1 : -1));
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
