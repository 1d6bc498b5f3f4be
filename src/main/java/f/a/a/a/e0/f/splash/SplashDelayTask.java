package f.a.a.a.e0.f.splash;

import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

/**
 * Does the same as SplashTimeoutTask: reports one of the two start tasks done to its fragment.
 */
public class SplashDelayTask implements Runnable {

    public final SplashFragment fragment;

    public SplashDelayTask(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SplashFragment.loginAfterStartTasks(fragment);
    }
}
