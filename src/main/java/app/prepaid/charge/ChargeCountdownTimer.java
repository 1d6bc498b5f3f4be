package app.prepaid.charge;

import android.os.CountDownTimer;

/**
 * Ends the charge screen when the time limit runs out before a completed status arrives.
 */
public class ChargeCountdownTimer extends CountDownTimer {

    public final PrepaidChargeFragment owner;

    public ChargeCountdownTimer(PrepaidChargeFragment owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Asks for the charge status again on every tick; statusCallback gets the reply.
        owner.apiClient.requestChargeStatus(owner.statusCallback);
    }

    @Override
    public void onFinish() {
        owner.closeWithResult();
    }
}
