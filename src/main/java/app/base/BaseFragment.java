/*
 * Subclasses implement onScreenShown, which onResume calls on every resume, to set up their
 * header. The header helpers look up views in the host activity by id, so they reach whichever
 * header that activity inflated, and they do nothing when the activity or the view is missing.
 * initToolbar resets the header so that the show* calls after it start from a known state. The
 * navigation helpers replace this fragment's own container, with or without a back-stack entry, or
 * start a ModalActivity. Window brightness, error messages, the guest and forced-update flags and
 * the WebView cookie store are also wrapped here.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.dialog.ConfirmDialogFragment;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.common.MujiApplication;

import tw.com.mujipassport.android.app.R;

/**
 * Base of the app's screens, hosted in MainActivity's nav host or in ModalActivity's
 * ModalParentFragment. Both activities hold the app's own header: R.id.actionbarLayout with the
 * title, the menu (left), back, close and right (help or share) buttons.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Called whenever this fragment becomes the visible top screen: it rebuilds the header.
     */
    public abstract void onScreenShown();

    /**
     * Runs on every resume, including a return from the back stack or from the background, so the
     * header is rebuilt for this screen after another screen changed it.
     */
    @Override
    public void onResume() {
        super.onResume();
        onScreenShown();
    }

    // region header

    private View headerView(int id) {
        Activity activity = getActivity();
        // Null before attach and after detach, which every caller treats as nothing to do.
        return activity == null ? null : activity.findViewById(id);
    }

    private void setHeaderViewVisible(int id, boolean visible) {
        View view = headerView(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empties the title and hides the close and right buttons. Where the header has a menu button
     * (MainActivity) the menu shows and back hides; in a modal, back stays as its exit.
     */
    public void initToolbar() {
        TextView title = (TextView) headerView(R.id.actionbar_main_title);
        if (title != null) {
            // The layout's own size is kept on first use, so a smaller title does not outlast
            // its screen.
            if (title.getTag(R.id.actionbar_main_title) == null) {
                // A tag key must be a resource id, so the title's own id serves; the size is
                // stored as a Float and read back below.
                title.setTag(R.id.actionbar_main_title, title.getTextSize());
            }
            // Every reset restores that first size in pixels, e.g. after setToolbarTitle with 12f
            // the next screen's initToolbar brings back the layout size.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) title.getTag(R.id.actionbar_main_title));
            title.setText("");
            // Clearing the description as well keeps screen readers from announcing the previous
            // screen's title.
            title.setContentDescription(null);
        }
        setHeaderViewVisible(R.id.actionbar_close_button, false);
        setHeaderViewVisible(R.id.actionbar_right_button, false);
        // Only a header with the left menu button gets menu shown and back hidden; without it,
        // back is left as it is.
        if (headerView(R.id.actionbar_left_button) != null) {
            setHeaderViewVisible(R.id.actionbar_left_button, true);
            setHeaderViewVisible(R.id.buttonBack, false);
        }
    }

    public void setToolbarTitle(String title) {
        // The title doubles as its spoken description.
        setToolbarTitle(title, title);
    }

    /**
     * @param description the text screen readers announce for the title
     */
    public void setToolbarTitle(String title, String description) {
        TextView view = (TextView) headerView(R.id.actionbar_main_title);
        if (view != null) {
            view.setText(title);
            view.setContentDescription(description);
        }
    }

    public void setToolbarTitle(String title, String description, float textSizePx) {
        setToolbarTitle(title, description);
        TextView view = (TextView) headerView(R.id.actionbar_main_title);
        if (view != null) {
            // The size stays until the next initToolbar restores the kept one.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        }
    }

    public void showToolbar() {
        setHeaderViewVisible(R.id.actionbarLayout, true);
    }

    public void showBackButton() {
        setHeaderViewVisible(R.id.buttonBack, true);
    }

    public void hideBackButton() {
        setHeaderViewVisible(R.id.buttonBack, false);
    }

    public void showCloseButton() {
        setHeaderViewVisible(R.id.actionbar_close_button, true);
    }

    /**
     * The right button shares the page: the system share sheet gets the URL, with the title as
     * subject.
     */
    public void showShareButton(final String title, final String url) {
        ImageButton button = (ImageButton) headerView(R.id.actionbar_right_button);
        if (button == null) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        // Icon and listener are set on every call, replacing whatever an earlier screen put on
        // this shared button.
        button.setImageResource(android.R.drawable.ic_menu_share);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, url);
                // A chooser is always shown, with the title as its heading.
                startActivity(Intent.createChooser(intent, title));
            }
        });
    }

    /** Header of a product or other detail page: back, share and close. */
    public void showProductDetailActionBar(String title, String url) {
        // initToolbar runs first, so the close and right buttons it hides are then shown again for
        // this page.
        initToolbar();
        showBackButton();
        showShareButton(title, url);
        showCloseButton();
    }

    public void showOtherDetailActionBar(String title, String url) {
        // Gives the same back, share and close header as a product page.
        showProductDetailActionBar(title, url);
    }

    /** Header of a list page: back and close. */
    public void showProductListActionBar() {
        // Gives the same back and close header as any default screen.
        showDefaultActionBar();
    }

    public void showDefaultActionBar() {
        initToolbar();
        showBackButton();
        showCloseButton();
    }

    /** Called by the help button (HelpButtonListener) of screens that show one. */
    public void onHelpButtonClick() {
    }

    // endregion

    /**
     * A page finished loading in this screen's WebView: its cookies (the SSO session) are written
     * to storage so they outlast the process.
     */
    public void onWebPageFinished(Context context, String url) {
        // flush writes the in-memory cookies to persistent storage; the URL and context are not
        // used.
        CookieManager.getInstance().flush();
    }

    /** Result of a login page opened for this fragment (see navigateTo with a target). */
    public void onLoginResult(int requestCode, int resultCode, Intent data) {
    }

    // region brightness and progress

    public void setMaxBrightness() {
        // Overrides the system brightness for this window only; resetBrightness hands control back
        // to the system setting.
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    }

    public void resetBrightness() {
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setWindowBrightness(float brightness) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Window attributes take effect only when set back, so the copy is changed and then
        // reapplied.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        activity.getWindow().setAttributes(params);
    }

    /** Hides the host activity's progress (R.id.mainProgressView). */
    public void finishLoading() {
        // The progress view belongs to the activity, so the same id lookup serves both hosts and
        // is skipped when missing.
        setHeaderViewVisible(R.id.mainProgressView, false);
    }

    // endregion

    // region navigation

    /**
     * Shows the fragment in this screen's container (R.id.content of ModalParentFragment) on top of
     * this one; back returns here.
     */
    public void pushFragment(Fragment fragment) {
        // getId() is the container this fragment sits in, so the new fragment takes its place; the
        // back-stack entry lets back reverse the replace.
        getFragmentManager().beginTransaction()
                .replace(getId(), fragment)
                .addToBackStack(null)
                .commit();
    }

    public void pushFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        // Fragment.instantiate needs a public no-argument constructor on the class.
        pushFragment(Fragment.instantiate(getContext(), fragmentClass.getName(), args));
    }

    /**
     * Pushes next with args; a non-null target receives its result under requestCode.
     */
    public void navigateTo(Fragment next, Bundle args, Fragment target, Integer requestCode) {
        next.setArguments(args);
        if (target != null) {
            // requestCode is unboxed here, so a non-null target with a null requestCode throws.
            next.setTargetFragment(target, requestCode);
        }
        pushFragment(next);
    }

    /** Replaces this screen; back does not return to it. */
    public void replaceFragment(Fragment fragment) {
        // No back-stack entry is added, so back skips this screen.
        getFragmentManager().beginTransaction()
                .replace(getId(), fragment)
                .commit();
    }

    /** Opens the fragment class in a new ModalActivity. */
    public void showModal(Class<? extends Fragment> fragmentClass) {
        Intent intent = new Intent(getContext(), ModalActivity.class);
        // A Class object is Serializable, which lets it travel as an extra.
        intent.putExtra("fragmentClass", fragmentClass);
        startActivity(intent);
    }

    /** Rebuilds this screen's view, e.g. after the app language changed. */
    public void reload() {
        // Also called while the host activity is only starting again (back from the background).
        if (isAdded()) getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    // endregion

    // region messages

    public void showErrorMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    public void showErrorDialog(String title, String message) {
        ConfirmDialogFragment.newInstance(title, message).showDialog(getFragmentManager());
    }

    // endregion

    // region session

    public boolean isGuest() {
        // A static flag on the application class, shared by every screen.
        return MujiApplication.guestMode;
    }

    /** In limited mode (a forced update) the app opens on the membership card. */
    public boolean shouldOpenMembershipCard() {
        // Casts the host's application; this throws when called before attach, since getActivity
        // is then null.
        return ((MujiApplication) getActivity().getApplication()).forceUpdate;
    }

    /** Ends the web login session: the session cookies are removed. */
    public void logout() {
        // The removal runs asynchronously and no completion callback is asked for.
        CookieManager.getInstance().removeAllCookies(null);
    }

    // endregion
}
