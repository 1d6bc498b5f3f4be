package f.a.a.a.e0.f.splash;

import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

/**
 * The start task posted for one second later; does the same as SplashThreadTask: reports itself
 * done to its fragment.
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
