/*
 * Builds and submits the Pinpoint endpoint profile for a loyalty account and returns it, or
 * returns null without touching Pinpoint when the account is null. The targeting client's current
 * endpoint gets its location from the Pinpoint context. A new user object is filled from the
 * account, the gift list, default shared preferences (barcode number, favourite articles, last
 * check-in store) and the application's cart flag. Push switches, linked services and OS version
 * go on as endpoint-level attributes, and only then is the profile handed to the targeting client.
 */
package app.analytics.pinpoint;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import b.y.w;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.TargetingClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileLocation;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileUser;

import app.mobile.android.core.feature.profile.Gender;
import app.mobile.android.core.feature.profile.ServiceType;
import app.loyalty.model.Account;
import app.loyalty.model.Gift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONArray;

public class PinpointProfileBuilder {

    /**
     * Overwritten on every call that gets past the null-account check, so it holds the client used
     * by the most recent build.
     */
    public TargetingClient targetingClient;

    /**
     * pinpointManager must be non-null whenever account is; gifts may be null; the two booleans
     * are sent as "on" or "off".
     */
    public EndpointProfile buildEndpointProfile(Context mContext,PinpointManager pinpointManager,Account account,List<Gift> gifts,boolean remindPush, boolean marketPush) {
        // Returning before pinpointManager is used means a null account leaves the current
        // endpoint unchanged.
        if (account == null) {
            return null;
        }

        targetingClient = pinpointManager.getTargetingClient();
        // Every endpoint-level attribute below is added to this object, and this same object is
        // submitted and returned at the end.
        EndpointProfile mEndpointProfile = targetingClient.currentEndpoint();

        w.tracePinpointStart(mContext);

        //LOCATION

        mEndpointProfile.setLocation(new EndpointProfileLocation(pinpointManager.getPinpointContext()));

        w.tracePinpointEnd(mContext);
        //END LOCATION
        //Attributes
        EndpointProfileUser endpointProfileUser = new EndpointProfileUser();
        // The user id is the stored barcode number, or an empty string when none is stored.
        endpointProfileUser.setUserId(PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("barcodeNo", "") == null?
                "":PreferenceManager.getDefaultSharedPreferences(mContext).
                getString("barcodeNo", ""));
        String nickName = account.nickName;
        ArrayList<String> userAttribute = new ArrayList<>();
        userAttribute.add(nickName);
        // Each user attribute is a list of strings, so single values are wrapped in one-element
        // lists.
        endpointProfileUser.addUserAttribute("ProfileNickname", userAttribute);
        //Nick Name

        Gender genderForSend;
        // account.gender must not be null: "1" maps to Male, "2" to Female, and an empty string or
        // any other code maps to Unknown.
        if(!account.gender.isEmpty()) {
            if (account.gender.equals("1")) {
                genderForSend = Gender.Male;
            } else if (account.gender.equals("2")) {
                genderForSend = Gender.Female;
            } else {
                genderForSend = Gender.Unknown;
            }
        } else {
            genderForSend = Gender.Unknown;
        }
        ArrayList<String> userGender = new ArrayList<>();
        // The enum's gender name is sent, not the raw code, so "1" arrives as Male's name.
        userGender.add(genderForSend.getGenderName());
        endpointProfileUser.addUserAttribute("ProfileGender", userGender);
        // Gender

        //birthday
        ArrayList<String> userBirthdayYear = new ArrayList<>();
        ArrayList<String> userBirthdayMonth = new ArrayList<>();
        ArrayList<String> userBirthdayDay= new ArrayList<>();
        // The birthday is split by position as yyyyMMdd, e.g. "19900215" gives year "1990", month
        // "02", day "15"; a non-empty value shorter than six characters throws
        // StringIndexOutOfBoundsException.
        if(!account.birthday.isEmpty()){
            userBirthdayYear.add(account.birthday.substring(0,4));
            userBirthdayMonth.add(account.birthday.substring(4,6));
            userBirthdayDay.add(account.birthday.substring(6));
        }
        // With an empty birthday the three attributes are still sent, each as an empty list.
        endpointProfileUser.addUserAttribute("ProfileBirthYear",userBirthdayYear);
        endpointProfileUser.addUserAttribute("ProfileBirthMonth",userBirthdayMonth);
        endpointProfileUser.addUserAttribute("ProfileBirthDay",userBirthdayDay);
        // end birthday

        //totalMile
        ArrayList<String> userTotalMile = new ArrayList<>();
        // The mile total is sent as its decimal string, e.g. 1200 becomes "1200".
        userTotalMile.add(String.valueOf(account.totalMile));
        endpointProfileUser.addUserAttribute("MileTotal", userTotalMile);
        //end totalMile

        //MilePushStage
        ArrayList<String> userMilePushStage = new ArrayList<>();
        userMilePushStage.add(account.milePushStage);
        endpointProfileUser.addUserAttribute("MilePushStage",userMilePushStage);
        //end MilePushStage

        //coupon id
        ArrayList<String> couponArrayList = new ArrayList<>();
        // A null gift list sends CouponList as an empty list instead of leaving the attribute out.
        if(gifts!=null) {
            for (Gift gift : gifts) {
                couponArrayList.add(gift.giftCode);
            }
        }

        endpointProfileUser.addUserAttribute("CouponList", couponArrayList);
        //end coupon id

        //unreadNotice
        ArrayList<String> userUnreadNotice = new ArrayList<>();
        userUnreadNotice.add(String.valueOf(account.unreadNotice));
        endpointProfileUser.addUserAttribute("UnreadNoticeNormal", userUnreadNotice);
        //Notice

        //unreadImportantNews
        ArrayList<String> userUnreadImportantNews = new ArrayList<>();
        userUnreadImportantNews.add(String.valueOf(account.unreadImportantNews));
        endpointProfileUser.addUserAttribute("UnreadNoticeImportant", userUnreadImportantNews);
        //end unreadImportantNews

        //FavoriteArticle
        ArrayList<String> favoriteArticleList = new ArrayList<>();
        // The preference holds a JSON array string, so ["a12","b7"] yields two entries; an empty
        // value skips parsing and sends an empty list.
        String tmpFavoriteArticleList = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("favoriteArticleList", "");
        if (!tmpFavoriteArticleList.equals("")) {
            try {
                JSONArray jsonlist = new JSONArray(tmpFavoriteArticleList);
                for (int i = 0; i < jsonlist.length(); i++) {
                    favoriteArticleList.add(jsonlist.getString(i));
                }
            } catch (Exception e) {
                // On a parse failure the stack trace is printed and the attribute is still sent,
                // holding only the entries read before the failure.
                e.printStackTrace();
            }
        }

        endpointProfileUser.addUserAttribute("FavoriteArticleList", favoriteArticleList);
        //end FavoriteArticle

        //LastCheckinStoreName
        ArrayList<String> lastCheckinStoreNameArrayList = new ArrayList<>();
        String lastCheckInStoreName =
                PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("lastCheckInStoreName", "") == null
                        ? "" : PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("lastCheckInStoreName", "");
        // The store name is added only when non-empty, so no stored name sends an empty list
        // rather than [""].
        if(!lastCheckInStoreName.isEmpty()){
            lastCheckinStoreNameArrayList.add(PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getString("lastCheckInStoreName", "")  == null? "" :
                    PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("lastCheckInStoreName", ""));
        }
        endpointProfileUser.addUserAttribute("LastCheckinStoreName", lastCheckinStoreNameArrayList);
        //end LastCheckinStoreName

        ArrayList<String> inTheCart = new ArrayList<>();
        // The static cart flag is read at build time and sent as the string "true" or "false".
        inTheCart.add(MujiApplication.hasItemsInCart ? "true" : "false");
        endpointProfileUser.addUserAttribute("ItemsInTheCart", inTheCart);

        ArrayList<String> passportIdArrayList = new ArrayList<>();
        String passportID =
                PreferenceManager.getDefaultSharedPreferences(mContext).getString("barcodeNo", "");
        if(passportID == null || passportID.equals("")) passportID = "";
        // PassportID always holds exactly one element, the same barcode value used as the user id,
        // which is "" when none is stored.
        passportIdArrayList.add(passportID);
        endpointProfileUser.addUserAttribute("PassportID", passportIdArrayList);
        //end PassportID

        mEndpointProfile.setUser(endpointProfileUser);

        // Push preferences are endpoint-level attributes, separate from the user attributes set
        // above.
        mEndpointProfile.addAttribute("RemindPush", Arrays.asList(remindPush ? "on" : "off"));
        mEndpointProfile.addAttribute("CampaignPush", Arrays.asList(marketPush ? "on" : "off"));

        //Attach Restored Account
        ArrayList<String> restoreSettings = new ArrayList<>();
        // One restore-setting name is added per linked service, in the order checked; an account
        // with none sends an empty list.
        if (account.hasTel())
            restoreSettings.add(ServiceType.NetStore.getRestoreSettingName());
        if (account.creditCardNo != null && account.creditCardNo.length() > 0)
            restoreSettings.add(ServiceType.MUJICard.getRestoreSettingName());
        if (account.lineUserId != null && account.lineUserId.length() > 0)
            restoreSettings.add(ServiceType.Line.getRestoreSettingName());
        if (account.twitterId != null && account.twitterId.length() > 0)
            restoreSettings.add(ServiceType.Twitter.getRestoreSettingName());
        if (account.hasAppleId())
            restoreSettings.add(ServiceType.Apple.getRestoreSettingName());
        if (account.hasGoogleId())
            restoreSettings.add(ServiceType.Google.getRestoreSettingName());
        mEndpointProfile.addAttribute("RestoreSetting", restoreSettings);
        //End Attach Restored Account

        //Attach OS VERSION
        ArrayList<String> osVersionArrayList = new ArrayList<>();
        // The prefix and the release string are joined with no separator between them.
        osVersionArrayList.add(new StringBuilder().append("Android")
                .append(Build.VERSION.RELEASE).toString());
        mEndpointProfile.addAttribute("OSversion", osVersionArrayList);
        //End Attach OS VERSION

        // Adds the targeting client's global attributes and metrics and sends the profile; called
        // only after every attribute has been set on it.
        targetingClient.updateEndpointProfile(mEndpointProfile);

        w.W();
        mEndpointProfile.getApplicationId();

        w.W();
        String country = mEndpointProfile.getLocation().getCountry();
        w.W();
        String userID = mEndpointProfile.getUser().getUserId();
        w.W();
        mEndpointProfile.getChannelType();
        w.W();
        mEndpointProfile.getOptOut();
        w.W();
        String userAttributeText = "UserAttribute \uff1a " + endpointProfileUser.getUserAttributes();
        w.W();
        String customAttribute = "CustomAttribute \uff1a " + mEndpointProfile.getAllAttributes();
        w.W();

        // The returned object is the same profile that was submitted, carrying every attribute set
        // above.
        return mEndpointProfile;
    }
}
