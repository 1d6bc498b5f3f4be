package f.a.a.a.e0.f.splash;

import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

/**
 * Does the same as SplashTimeoutTask: runs the version check for its fragment.
 */
public class SplashDelayTask implements Runnable {

    public final SplashFragment fragment;

    public SplashDelayTask(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SplashFragment.checkAppVersion(fragment);
    }
}
