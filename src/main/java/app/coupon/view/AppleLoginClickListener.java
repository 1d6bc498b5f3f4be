/*
 * Click handler that opens AppleLoginActivity from the settings fragment when the Apple account is
 * not linked.
 */
package app.coupon.view;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.AppleLoginActivity;

public class AppleLoginClickListener implements View.OnClickListener {
    public final LinkInformationFragment parentFragment;

    public AppleLoginClickListener(LinkInformationFragment parentFragment){
        super();
        this.parentFragment = parentFragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(parentFragment.getContext(), AppleLoginActivity.class);
        // The extra carries the key googleProcessingType with value 1, the same as the Google
        // listener sends.
        intent.putExtra("googleProcessingType", 1);
        parentFragment.startActivity(intent);
    }
}
