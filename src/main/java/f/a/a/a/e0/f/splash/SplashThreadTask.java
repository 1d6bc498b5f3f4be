/*
 * Holds one fragment and, when run, hands it to the static SplashFragment.loginAfterStartTasks; it
 * does nothing else and keeps no state of its own.
 */
package f.a.a.a.e0.f.splash;

import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

/**
 * The start task run on its own thread at once: reports itself done to the splash fragment it
 * holds.
 */
public class SplashThreadTask implements Runnable {

    public final SplashFragment fragment;


    public SplashThreadTask(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SplashFragment.loginAfterStartTasks(fragment);
    }
}
