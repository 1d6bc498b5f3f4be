package f.a.a.a.e0.f.splash;

import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

/**
 * A Runnable that runs the app version check for the splash fragment it holds.
 */
public class SplashTimeoutTask implements Runnable {

    public final SplashFragment fragment;


    public SplashTimeoutTask(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SplashFragment.checkAppVersion(fragment);
    }
}
