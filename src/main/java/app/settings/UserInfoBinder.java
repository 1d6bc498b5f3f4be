/*
 * Binds a loaded or cached Account into its MyPageFragment: the nickname as text and content
 * description, then the avatar through ImageLoader with the decoded default icon wrapped in a
 * BitmapDrawable and an AvatarImageCallback on the fragment's views. It mirrors the success path
 * of MyPageFragment.userInfoCallback but touches neither loginRedirectPending nor the activity's
 * progress.
 */
package app.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import app.api.AccountApi;
import app.loyalty.model.Account;
import app.image.FileCacheUtil;
import app.image.ImageLoader;

public class UserInfoBinder implements AccountApi.AccountCallback {

    public final MyPageFragment owner;

    @Override
    public void bindUserInfo(Account account) {
        // Skipped entirely while the account change reload is pending, so the cached account
        // cannot overwrite what the reload after request 101 binds.
        if (!this.owner.loginRedirectPending) {
            this.owner.userNameText.setText(account.nickName);
            this.owner.userNameText.setContentDescription(account.nickName);

            Context context = this.owner.getContext();
            String defaultUserIconPath = PreferenceManager.getDefaultSharedPreferences(this.owner.getContext()).getString("defaultUserIconPath", "");
            Bitmap defaultBitmap = ImageLoader.decodeBitmap(this.owner.getContext(),
                    defaultUserIconPath != null && !defaultUserIconPath.equals("") ? defaultUserIconPath : "",
                    -1, FileCacheUtil.CacheFileType.DEFAULT_USER_ICON);
            ImageLoader.loadImage(context, account.userIconImage,
                    new BitmapDrawable(this.owner.getContext().getResources(), defaultBitmap),
                    this.owner.userImageView, null, -1, -1,
                    new AvatarImageCallback(this.owner, this.owner.userImageView, this.owner.userImageLoading),
                    true, account.isIconImageSet());
        }
    }

    public UserInfoBinder(MyPageFragment fragment) {

        this.owner =  fragment;
    }
}
