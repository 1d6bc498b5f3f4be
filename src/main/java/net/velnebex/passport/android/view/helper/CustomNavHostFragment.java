package net.velnebex.passport.android.view.helper;

import androidx.navigation.fragment.NavHostFragment;

/**
 * MainActivity's nav host (R.id.nav_host_fragment), typed so that pages can reach its
 * NavController and child FragmentManager.
 */
public class CustomNavHostFragment extends NavHostFragment {
}
