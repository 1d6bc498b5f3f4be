/*
 * Checks that the indicator dots follow the pager, using a three-page adapter that instantiates no
 * pages and three plain views as the dots.
 */
package app.shopping.listing;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.mujipassport.android.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndicatorPageChangeListenerTest {

    @Test
    public void aSelectedPageLightsOnlyItsDotCountingRoundThePageCount() {
        Context context = ApplicationProvider.getApplicationContext();
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 3; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
        });
        LinearLayout dots = new LinearLayout(context);
        for (int i = 0; i < 3; i++) dots.addView(new View(context));
        IndicatorPageChangeListener listener = new IndicatorPageChangeListener(context, dots, pager, R.drawable.indicator_circle);
        // pageCount is set by hand so the listener maps positions against three pages.
        listener.pageCount = 3;

        // Position 7 wraps round the three pages: 7 % 3 = 1, so only the second dot may be
        // selected.
        listener.onPageSelected(7);

        // Joining all three states into one string shows every dot in a single failure message.
        assertEquals("[false, true, false]", "[" + dots.getChildAt(0).isSelected() + ", " + dots.getChildAt(1).isSelected()
                + ", " + dots.getChildAt(2).isSelected() + "]");
    }
}
