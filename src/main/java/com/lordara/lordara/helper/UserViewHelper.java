/*
 * Fills a user avatar block: a circular head image with a role-colored border, a small role badge,
 * and optional name and content text views. The views come either from a root view looked up by id
 * or straight from the caller. Every initData overload funnels into the six-argument one, which
 * does the actual binding.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.UserUtil;
import com.lordara.lordara.view.CircularImage;

public class UserViewHelper {
	private View userView;
	private Context context;
	private CircularImage headImage;
	private ImageView headImageIco;
	private TextView usernameText, contenttText;

	/**
	 * Looks up all four views under the given root; the other constructors take them directly and
	 * leave the text views they omit null.
	 */
	public UserViewHelper(View userView) {
		this.userView = userView;
		initUserView();
	}

	public UserViewHelper(CircularImage headImage,
			ImageView headImageIco, TextView usernameText,
			TextView contenttText) {
		this.headImage = headImage;
		this.headImageIco = headImageIco;
		this.usernameText = usernameText;
		this.contenttText = contenttText;
	}

	public UserViewHelper(CircularImage headImage,
			ImageView headImageIco) {
		this.headImage = headImage;
		this.headImageIco = headImageIco;
	}

	public UserViewHelper(CircularImage headImage,
			ImageView headImageIco, TextView usernameText) {
		this.headImage = headImage;
		this.headImageIco = headImageIco;
		this.usernameText = usernameText;
	}

	private void initUserView() {
		this.headImage = (CircularImage) userView.findViewById(R.id.head_image);
		this.headImageIco = (ImageView) userView
				.findViewById(R.id.head_image_small_iv);
		this.usernameText = (TextView) userView.findViewById(R.id.username_text);
		this.contenttText = (TextView) userView.findViewById(R.id.content_text);
	}

	/**
	 * Pulls the name, the content text from getUsd, the icon URL and the icon type out of the User
	 * via UserUtil.
	 */
	public void initData(Activity activity, int userRole, User user) {
		initData(activity, userRole, UserUtil.getUserName(user),
				UserUtil.getUsd(user), UserUtil.getIu(user),
				UserUtil.getSamallIuType(user));
	}

	public void initData(Activity activity, int userRole, String userName,
			String iconUrl, String iconType) {
		// Passes null content, which clears the content view if this helper has one.
		initData(activity, userRole, userName, null, iconUrl, iconType);
	}

	public void initData(Activity activity, int userRole, String userName,
			String iconUrl) {
		// Defaults the icon type to "head".
		initData(activity, userRole, userName, null, iconUrl, "head");
	}
	
	public void initData(Activity activity, int userRole, String iconUrl) {
		initData(activity, userRole, null, null, iconUrl, "head");
	}

	public void initData(Activity activity, int userRole, String userName, String contentText, String iconUrl,
			String iconType) {
		// The head image and badge are set unconditionally, so they must be non-null; the text
		// views are optional and skipped when absent.
		headImage.setBorderColorResId(UserUtil.getUserHeadBgColorRes(userRole));
		headImageIco.setImageResource(UserUtil
				.getUserHeadSmallIcoRes(userRole));
		if (usernameText != null) {
			usernameText.setText(userName);
		}
		if (contenttText != null) {
			contenttText.setText(contentText);
		}
		ImageCacheUtil.bindImage(activity, headImage, iconUrl, iconType);
	}

}
