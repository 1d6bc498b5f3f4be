/*
 * Click handler that opens GoogleLoginActivity from the settings fragment when the Google account
 * is not linked.
 */
package app.coupon.view;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.GoogleLoginActivity;

public class GoogleLoginClickListener implements View.OnClickListener {
    public final LinkInformationFragment parentFragment;

    public GoogleLoginClickListener(LinkInformationFragment parentFragment){
        super();
        this.parentFragment = parentFragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(parentFragment.getContext(), GoogleLoginActivity.class);
        // Sends value 1 under googleProcessingType.
        intent.putExtra("googleProcessingType", 1);
        parentFragment.startActivity(intent);
    }
}
