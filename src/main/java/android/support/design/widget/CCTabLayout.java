package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

/**
 * The app's TabLayout. It lives in TabLayout's package to reach its package-private adapter
 * hook: tabs rebuilt from a pager adapter keep following that adapter's changes (the public
 * setTabsFromPagerAdapter stops listening to it), and the tab of the pager's current page stays
 * selected.
 */
public class CCTabLayout extends TabLayout {

    public CCTabLayout(Context context) {
        super(context);
    }

    public CCTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Colour of the line under the selected tab. */
    public void setSelectedIndicatorColor(int color) {
        setSelectedTabIndicatorColor(color);
    }

    /** Rebuilds the tabs from the adapter and keeps observing it. */
    @Override
    public void setTabsFromPagerAdapter(PagerAdapter adapter) {
        setPagerAdapter(adapter, true);
        if (mViewPager != null && mViewPager.getAdapter() == adapter) {
            int current = mViewPager.getCurrentItem();
            if (current >= 0 && current < getTabCount() && current != getSelectedTabPosition()) {
                selectTab(getTabAt(current));
            }
        }
    }
}
