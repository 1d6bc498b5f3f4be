package tw.com.mujipassport.android.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.velnebex.passport.android.view.InnerPieChartContentView;

/**
 * Inflates the start and shop-search layouts with the app theme and checks that the views the
 * screens look up are there with the types their code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenLayoutsTest {

    private LayoutInflater inflater;

    @Before
    public void setUp() {
        inflater = LayoutInflater.from(new ContextThemeWrapper(
                ApplicationProvider.getApplicationContext(), R.style.AppTheme));
    }

    private <T extends View> T find(View root, int id, Class<T> type) {
        View view = root.findViewById(id);
        assertNotNull("missing view " + root.getResources().getResourceEntryName(id), view);
        assertTrue(root.getResources().getResourceEntryName(id) + " is a " + view.getClass().getName(),
                type.isInstance(view));
        return type.cast(view);
    }

    @Test
    public void splashHostsItsFragmentInBaseFragment() {
        View splash = inflater.inflate(R.layout.activity_splash, null);
        find(splash, R.id.base_fragment, FrameLayout.class);
        assertNotNull(inflater.inflate(R.layout.fragment_splash, null));
    }

    @Test
    public void shopSearchHasTheSearchFieldListsAndMapContainer() {
        View root = inflater.inflate(R.layout.shop_search_fragment, null);
        // ShopSearchFragment casts its root to ConstraintLayout for the map's touch handling.
        assertTrue(root instanceof ConstraintLayout);
        SearchView searchView = find(root, R.id.shop_search_view, SearchView.class);
        find(searchView, R.id.search_src_text, EditText.class);
        find(root, R.id.shop_search_view_background, FrameLayout.class);
        find(root, R.id.check_in_shop_map, LinearLayout.class);
        find(root, R.id.check_in_shop_recycler, RecyclerView.class);
        find(root, R.id.following_shop_area, ConstraintLayout.class);
        find(root, R.id.following_shop_button, AppCompatButton.class);
        find(root, R.id.stamp_book, TextView.class);

        View map = inflater.inflate(R.layout.map_area, null);
        find(map, R.id.map_area, FrameLayout.class);
        find(map, R.id.touch, View.class);
        find(map, R.id.disabled_map, View.class);
    }

    @Test
    public void membershipCardHasThePieChartSurfaceAndItsCentreContent() {
        View root = inflater.inflate(R.layout.fragment_membership_card, null);
        find(root, R.id.pie_chart_view, GLSurfaceView.class);
        InnerPieChartContentView inner = find(root, R.id.inner_pie_chart_contents, InnerPieChartContentView.class);
        find(inner, R.id.muji_mile, TextView.class);
        find(root, R.id.membership_card_coupon_button, AppCompatButton.class);
    }
}
