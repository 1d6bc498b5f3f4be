package f.a.a.a.e0.f.splash;

import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

/**
 * A Runnable that reports one of the two start tasks done to the splash fragment it holds.
 */
public class SplashTimeoutTask implements Runnable {

    public final SplashFragment fragment;


    public SplashTimeoutTask(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SplashFragment.loginAfterStartTasks(fragment);
    }
}
