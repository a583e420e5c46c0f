/*
 * Keeps MainActivity's top bar in step with its ViewPager. When a page is selected, it shows or
 * hides the toolbar, sets the title text and highlights the matching bottom tab. The scroll
 * callbacks are left empty.
 */
package app.book.db;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.selvolia.accompanyingassistant.MainActivity;
import com.selvolia.accompanyingassistant.R;

public class ToolbarPageListener implements ViewPager.OnPageChangeListener
{
    public final MainActivity activity;

    public ToolbarPageListener(MainActivity activity)
    {
        this.activity=activity;
    }

    // 滑动过程中调用
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    // 根据当前页面切换工具栏和标题
    @Override
    public void onPageSelected(int position)
    {
        // Reads the pager's current item rather than position; both refer to the newly selected
        // page. Any page other than 0 or 1 leaves the bar unchanged.
        int page=activity.viewPager.getCurrentItem();
        Toolbar toolbar=activity.findViewById(R.id.toolbar);
        switch (page)
        {
            case 0:
                toolbar.setVisibility(View.VISIBLE);
                activity.topText.setText("资料");
                activity.highlightBookTab();
                break;
            case 1:
                // GONE removes the toolbar from layout on page 1 so the content takes its space;
                // page 0 restores it with VISIBLE.
                toolbar.setVisibility(View.GONE);
                activity.topText.setText(R.string.bottom4);
                activity.highlightMineTab();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }
}
