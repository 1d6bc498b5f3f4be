/*
 * Shows a phone-number registration prompt and then moves on to the main activity. On view
 * creation it either starts the LocationFinder, when fine location is granted, or asks for that
 * permission. Each fix is stored in the location field. Registration opens a web view, and its
 * return loads the account. Skipping, confirming an error, or a loaded account with a phone number
 * then continues: a known location triggers a nearby-shop search, whose every outcome opens
 * MainActivity, while a missing location opens it directly. The number of shops found picks the
 * first bottom tab. onDestroy stops the finder and cancels the search.
 */
package app.coupon.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.ApiRequest;
import app.api.NearbyShopRequest;
import app.base.BaseFragment;
import app.location.LocationResultCallback;
import app.location.LocationFinder;
import app.loyalty.model.Account;
import app.loyalty.model.DistType;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.DenyListener;
import app.url.UrlBuilder;

import b.y.w;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.model.Shop;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class TopFragment extends BaseFragment
    implements LocationResultCallback, DenyListener, ConfirmDialogFragment.ConfirmListener {

    public View rootView;
    public MaterialButton registrationButton;
    public AppCompatButton skipButton;
    public ProgressBar progressBar;

    public LocationFinder locationHelper;

    public NearbyShopRequest shopRepository;
    /**
     * Null until onLocationResult delivers a fix. It is set back to null when the location
     * permission is refused.
     */
    public Location location;
    public AccountApi accountApi;
    /**
     * Replaced by the repository's list after a successful search; openMainActivity reads its size
     * to pick the first tab.
     */
    public List<Shop> shops = new ArrayList<>();

    @Override
    public void onScreenShown() {
        getActivity().findViewById(R.id.actionbarLayout).setVisibility(View.GONE);
    }

    /**
     * Searches around the given coordinates with the passport distance type and the literal "0".
     * The callback is assigned before execute so the reply reaches this call. Success, failure and
     * error each hide the progress bar and call openMainActivity, so one search leads to exactly
     * one navigation.
     */
    public final void loadShopsNearby(final Location location) {
        progressBar.setVisibility(View.VISIBLE);
        shopRepository.setSearchCondition(
            location.getLatitude(),
            location.getLongitude(),
            DistType.PASSPORT.getDistType(),
            "0"
        );
        shopRepository.callback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                w.W();
                progressBar.setVisibility(View.GONE);
                shops.clear();
                shops = shopRepository.getShops();
                TopFragment.this.openMainActivity();
            }

            @Override
            public void onFailure(ApiRequest<?> request) {
                w.W();
                progressBar.setVisibility(View.GONE);
                TopFragment.this.openMainActivity();
            }

            @Override
            public void onError(int statusCode) {
                w.W();
                progressBar.setVisibility(View.GONE);
                TopFragment.this.openMainActivity();
            }
        };
        shopRepository.execute();
    }

    @Override
    public void onDenied(int requestCode) {
        // Only request code 100 clears the stored location; other codes are ignored.
        if (requestCode == 100) {
            location = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 matches the requestPermissions call in onViewCreated; the platform pairs
        // permissions[i] with grantResults[i]. Either answer marks isFirstLocationConfirm false.
        // Only a grant starts locating, and the fix then arrives in onLocationResult. Other
        // permission names are ignored.
        if (requestCode == 101) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];

                switch (permission) {
                    case "android.permission.ACCESS_FINE_LOCATION":
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("locationPermission", true).commit();
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("isFirstLocationConfirm", false).commit();
                            locationHelper.start();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("locationPermission", false).commit();
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("isFirstLocationConfirm", false).commit();
                            location = null;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // With the permission already granted, locating starts at once. Otherwise
        // onRequestPermissionsResult with code 101 decides.
        boolean isLocalizationPermitted = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

        if (isLocalizationPermitted) {
            w.debugLog("[TopFragment]Get location.");
            locationHelper.start();
        } else {
            requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 101);
        }
    }

    public final void openMainActivity() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // Forwards the launching intent's "target" extra, when present, to MainActivity unchanged.
        if (getActivity().getIntent().hasExtra("target")) {
            intent.putExtra("target", getActivity().getIntent().getStringExtra("target"));
        }
        // decide which selection should be set
        int position = shops.size() > 0 ? MainActivity.Tab.MEMBERSHIP_CARD.getIndex() : MainActivity.Tab.MY_SHOP.getIndex();
        // For example, 3 shops found gives the MEMBERSHIP_CARD index, and 0 shops, including a
        // failed search, gives the MY_SHOP index.
        intent.putExtra("FIRST_BOTTOM_NAVIGATION", position);
        startActivity(intent);
        // Finishing here removes this screen from the back stack.
        getActivity().finish();
    }

    @Override
    public void onConfirmed(int requestCode, int which) {
        // Reached from the non-cancelable error dialogs with request code 0. It continues the same
        // way as the skip button.
        if (location != null) {
            loadShopsNearby(location);
        } else {
            openMainActivity();
        }
    }

    @Override
    public void onLocationResult(Location location) {
        this.location = location;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here 101 is the activity request code of the registration web view, kept apart from the
        // permission request code of the same value. The result code is not checked, so any return
        // loads the account.
        if (requestCode == 101) {
            progressBar.setVisibility(View.VISIBLE);
            accountApi = new AccountApi(getContext());
            accountApi.load(new ApiCallback() {
                @Override
                public void onSuccess(final JSONObject result) {
                    w.W();
                    progressBar.setVisibility(View.GONE);

                    Account account = new Account(result);

                    String tel = account.tel;
                    // Only a non-empty tel continues. With none, the progress bar is hidden and
                    // the screen stays on its buttons.
                    if (tel != null && tel.length() > 0) {
                        if (location != null) {
                            loadShopsNearby(location);
                        } else {
                            openMainActivity();
                        }
                    }
                }

                @Override
                public void onFailure(String statusCode) {
                    w.W();
                    progressBar.setVisibility(View.GONE);
                    ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(TopFragment.this, 0,
                        getString(R.string.api_error_message_failed_get_data));
                    // Not cancelable, so the user must confirm, and onConfirmed then continues to
                    // the main screen.
                    confirmDialogFragment.setCancelable(false);
                    confirmDialogFragment.showDialog(getFragmentManager());
                }

                @Override
                public void onError(int statusCode) {
                    w.W();
                    progressBar.setVisibility(View.GONE);
                    ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(TopFragment.this, 0,
                        getString(R.string.api_error_message_failed_get_data));
                    confirmDialogFragment.setCancelable(false);
                    confirmDialogFragment.showDialog(getFragmentManager());
                }
            }, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so both exist before onViewCreated calls start and before any
        // button can start a search.
        shopRepository = new NearbyShopRequest(getContext());
        // This fragment is passed as the callback, so fixes arrive in onLocationResult.
        locationHelper = new LocationFinder(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        // Inflated against the container without attaching to it; the fragment framework adds the
        // view.
        rootView = inflater.inflate(R.layout.phone_number_registration_appeal, container, false);
        registrationButton = rootView.findViewById(R.id.button_registration);
        skipButton = rootView.findViewById(R.id.button_skip);
        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UrlBuilder.buildTrackedUrl(
                    getContext().getString(R.string.url_corporate_domain),
                    getContext().getString(R.string.web_url_phone_number_registration),
                    true
                );
                w.W();
                // Request code 101 routes the web view's return to the account load in
                // onActivityResult.
                startActivityForResult(WebViewActivity.createWebViewIntent(getContext(), url, null, null), 101);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (location != null) {
                    loadShopsNearby(location);
                } else {
                    openMainActivity();
                }
            }
        });
        // Assigned here, before any listener can use it.
        progressBar = rootView.findViewById(R.id.loading);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the finder and cancels the shop request before the fragment is destroyed. Both are
        // created in onCreate; the null checks guard the case where they were never made.
        if (locationHelper != null) {
            locationHelper.stop();
        }
        if (shopRepository != null) {
            shopRepository.cancel();
        }

        super.onDestroy();
    }
}
