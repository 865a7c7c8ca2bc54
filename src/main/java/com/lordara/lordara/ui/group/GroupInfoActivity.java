/*
 * Shows a group's profile: avatar, 16:9 background, description, creation date, member count and a
 * row of member avatars, with actions chosen by the "includeMe" extra. The group is loaded from
 * ModelCacheUtil by gi when cached, otherwise from /group/get. The member list is fetched
 * separately from /group/members into users, which is later passed to the settings screen. The
 * activity stays registered on the EventBus while it lives. GroupEvents of type 3, 5 and 6 patch
 * the shown group in place and redraw it through initData or initMembers.
 */
package com.lordara.lordara.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.ui.msg.ChatActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.CircularImage;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class GroupInfoActivity extends BaseBackTextActivity {
	private View groupUsersLayout, groupTimeLayout, groupDesLayout,
			groupImageLayout;
	private ImageView groupImage, groupBackgroundImage;
	private TextView groupDesText, groupTimeText, groupUsersText, sendButton,joinButton,
			settingButton;

	private LinearLayout groupUsersView;

	/**
	 * Holds the group id. It comes from the "gi" extra and is replaced by the cached group's gi
	 * when one is found.
	 */
	private long gi;
	private Group group;
	/**
	 * Read from "includeMe", this flag decides whether initData shows the settings and send
	 * buttons or the join button.
	 */
	private boolean inGroup;
	/**
	 * Filled off the UI thread by getGroupMembers. It stays null until the first successful member
	 * response.
	 */
	private ArrayList<User> users;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Registration is needed for the onEventMainThread handlers and is undone in onDestroy.
		EventBus.getDefault().register(this);

		setContentView(R.layout.activity_groupinfo);

		inGroup = getIntent().getBooleanExtra("includeMe", false);

		initView();

		// Defaults to 0 when the extra is missing. The cache key is its decimal string, for
		// example 42 becomes "42".
		gi = getIntent().getLongExtra("gi", 0);

		group = ModelCacheUtil.getInstance().getGroup(gi + "");
		if (group != null) {
			gi = group.gi;
			initData();

		} else {
			getGroupInfo(CachePolicy.POLICY_NET_ONLY);
		}
		// Members are requested whether or not the group came from the cache.
		getGroupMembers(CachePolicy.POLICY_CACHE_ANDREFRESH);

	}

	private void initView() {
		initBackView();
		rightButton.setVisibility(View.INVISIBLE);
		groupImage = (ImageView) findViewById(R.id.group_image);
		groupBackgroundImage = (ImageView) findViewById(R.id.group_background_image);
		groupUsersView = (LinearLayout) findViewById(R.id.groupusers_view);

		groupDesText = (TextView) findViewById(R.id.groupdes_text);
		groupTimeText = (TextView) findViewById(R.id.grouptime_text);
		groupUsersText = (TextView) findViewById(R.id.groupusers_text);

		groupTimeLayout = findViewById(R.id.grouptime_layout);
		groupUsersLayout = findViewById(R.id.groupusers_layout);
		groupDesLayout = findViewById(R.id.groupdes_layout);
		groupImageLayout = findViewById(R.id.groupimage_layout);

		sendButton = (TextView) findViewById(R.id.send_button);

		joinButton = (TextView) findViewById(R.id.join_button);

		rightButton.setOnClickListener(buttonOnClickListener);
		sendButton.setOnClickListener(buttonOnClickListener);
		joinButton.setOnClickListener(buttonOnClickListener);

		// settingButton gets its click listener only in initData, and only for members.
		settingButton = (TextView) findViewById(R.id.setting_button);

	}

	View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent;
			switch (view.getId()) {

			case R.id.send_button:
				intent = new Intent(GroupInfoActivity.this, ChatActivity.class);
				// Send, setting and join become visible only inside initData, so group is already
				// set whenever these clicks run.
				intent.putExtra("to", group.gi + "");
				intent.putExtra("name", group.gn);
				// 群组会话
				intent.putExtra("type", 1);
				startActivity(intent);
				break;

			case R.id.setting_button:
				intent = new Intent(GroupInfoActivity.this,
						GroupSettingActivity.class);
				// users is passed as it stands, and it is still null if the member request has not
				// succeeded yet.
				intent.putParcelableArrayListExtra("users", users);
				intent.putExtra("gi", group.gi + "");
				startActivity(intent);
				break;

			case R.id.join_button:
				intent = new Intent(GroupInfoActivity.this,
						GroupApplyEditActivity.class);
				intent.putExtra("group", group);
				startActivity(intent);
				break;
			}
		}
	};

	private void initData() {
		titleText.setText(group.gn);
		ImageCacheUtil.bindImage(this, groupImage, group.iu, "auto");

		// The background keeps a 16:9 box at full screen width. For example, width 1080 gives
		// height 1080*9/16 = 607 after integer division.
		groupBackgroundImage.setLayoutParams(new LinearLayout.LayoutParams(
				AppUtils.getScreenWidth(), AppUtils.getScreenWidth() * 9 / 16));

		ImageCacheUtil.bindImage(this, groupBackgroundImage, group.gbu);

		groupDesText.setText(group.de);
		// gct is formatted as epoch milliseconds, using the device's default time zone.
		groupTimeText.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(
				group.gct)));

		initMembers(group.gmia);
		
		// initData runs again on type-3 events. It only turns buttons visible and never hides
		// them.
		if(inGroup){
			settingButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.VISIBLE);
			settingButton.setOnClickListener(buttonOnClickListener);
		}else{
			joinButton.setVisibility(View.VISIBLE);
		}

	}

	private void getGroupInfo(final CachePolicy cachePolicy) {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/group/get"), cachePolicy,
				new AbstractHttpListener() {

					@Override
					public void doInBackground(Request request,
							Response response) {
						// This runs off the UI thread. Only the first "gsa" entry becomes group
						// and is cached for later opens.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							List<Group> list = response.listFrom(Group.class,
									"gsa");
							if (list.size() > 0) {
								group = list.get(0);

								ModelCacheUtil.getInstance().saveGroup(group);

							}
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						// On failure group stays null, no views are filled, and the server message
						// is shown.
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							initData();
						} else {
							AppUtils.showMsgCenter(GroupInfoActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> parameters = new TreeMap<String, Object>();
						parameters.put("tk", loginUser.tk);
						// "gis" is a JSON array holding one id, for example [42].
						List<Long> gs = new ArrayList<Long>();
						gs.add(gi);
						parameters.put("gis", new Gson().toJson(gs));
						return parameters;
					}
				});
	}

	private void getGroupMembers(final CachePolicy cachePolicy) {
		HttpHelper httpHelper = new HttpHelper(this);
		httpHelper.post(Request.getRequset("/group/members"), cachePolicy,
				new AbstractHttpListener() {

					@Override
					public void doInBackground(Request request,
							Response response) {
						if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
							List<User> list = response.listFrom(User.class,
									"gma");
							// The same list is cleared and refilled on each successful response,
							// so repeated deliveries do not duplicate members.
							if (users == null) {
								users = new ArrayList<User>();
							} else {
								users.clear();
							}
							users.addAll(list);
						}
					}

					@Override
					public void doInUI(Request request, Response response) {
						// Success draws nothing here, because the avatar row is built from
						// group.gmia rather than from users.
						if (response.getSuccess() < Constants.STATUS_SUCCESS) {
							AppUtils.showMsgCenter(GroupInfoActivity.this,
									response.getMsg());
						}
					}

					@Override
					public TreeMap<String, Object> getParams(Request request) {
						TreeMap<String, Object> parameters = new TreeMap<String, Object>();
						parameters.put("tk", loginUser.tk);
						parameters.put("gi", gi);
						return parameters;
					}
				});
	}

	private void initMembers(List<String> follows) {
		if (follows != null) {
			// The avatar size is 30 dp in pixels, for example 60 px at density 2.0. One params
			// object is shared by every image.
			int imageWidth = (int) (30 * AppUtils.getDensity());
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
					imageWidth, imageWidth);
			imageParams.setMargins(AppUtils.getMediaHeight(), 0, 0, 0);
			// The row is rebuilt from scratch on each call, so repeated calls never stack avatars.
			groupUsersView.removeAllViews();
			for (int i = 0; i < follows.size(); i++) {
				String url = follows.get(i);
				ImageView imageView = new CircularImage(this);
				imageView.setLayoutParams(imageParams);
				ImageCacheUtil.bindImage(this, imageView, url, "head");
				groupUsersView.addView(imageView);
			}

			// The count text shows group.gmc, not the list size, and is updated only when follows
			// is non-null.
			groupUsersText.setText(group.gmc + "");
		}
	}

	public void onEventMainThread(AppBusEvent.Finish event) {
		finish();
	}

	public void onEventMainThread(AppBusEvent.GroupEvent event) {
		// 3: 群组信息更新, 5: 添加成员, 6: 删除成员
		if (event.type == 3) {
			Group g = event.group;
			group.gnt = g.gnt;
			group.gn = g.gn;
			group.de = g.de;
			group.iu = g.iu;
			group.gbu = g.gbu;

			initData();
		} else if (event.type == 5) {
			if (event.users != null) {
				// users is null until the member list has loaded, which then holds the new members.
				if (users != null) {
					users.addAll(event.users);
				}
				group.gmc += event.users.size();
				// Avatars are appended only when fewer than 10 are shown, but then the whole batch
				// is added. For example, 9 plus 3 new members gives 12.
				if (group.gmia != null && group.gmia.size() < 10) {
					for (int i = 0; i < event.users.size(); i++) {
						group.gmia.add(event.users.get(i).iu);
					}
				}
				initMembers(group.gmia);
			}
		} else if (event.type == 6) {
			// The count drops by the batch size even when a user is not found in users or gmia.
			group.gmc -= event.users.size();
			for (int i = 0; i < event.users.size(); i++) {
				User delUser = event.users.get(i);
				for (int j = 0; users != null && j < users.size(); j++) {
					User user = users.get(j);
					// Users are matched by ui, and only the first match is removed per deleted
					// user.
					if (delUser.ui == user.ui) {
						users.remove(j);
						break;
					}
				}
				if (group.gmia != null) {
					for (int k = 0; k < group.gmia.size(); k++) {
						String url = group.gmia.get(k);
						// Only the first avatar with an equal URL is removed, so two members
						// sharing one URL lose one avatar per deletion.
						if (delUser.iu != null && delUser.iu.equals(url)) {
							group.gmia.remove(k);
							break;
						}
					}
				}

			}
			initMembers(group.gmia);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// This balances the register call in onCreate, so the finished activity no longer receives
		// events.
		EventBus.getDefault().unregister(this);
	}
}
