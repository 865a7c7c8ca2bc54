/*
 * Shows a user's photo album in two switchable views, a grid fragment and a pager fragment, which
 * share one container and are swapped by the nested FragmentTabAdapter. onCreate reads the target
 * user id and sets up the toolbar, then builds the adapter and opens the grid tab. Toolbar clicks
 * go to the grid fragment for its delete, set-cover, cancel and menu actions. showSetLayout,
 * showdeleteLayout and cancel switch the toolbar between its normal and selection layouts. A
 * login-change event on EventBus closes the screen once no login token remains.
 */
package com.lordara.lordara.ui.photo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.listener.UserGetListener;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.BaseBackImageActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserAlbumPicsActivity extends BaseBackImageActivity {

	private GridAlbumFragment gridAlbumFragment;
	private PagerAlbumFragment pagerAlbumFragment;
	private FragmentTabAdapter fragmentTabAdapter;
	private ImageButton styleButton;
	private TextView deleteTv;
	private TextView cancelTv;
	private int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so onEventMainThread receives events only
		// while the activity exists.
		EventBus.getDefault().register(this);
		// A missing extra gives 0, which the rest of the screen treats as the logged-in user's own
		// album.
		userId = getIntent().getIntExtra("userId", 0);
		setContentView(R.layout.activity_useralbun_pics);
		// initView must run before the adapter is built: it may rewrite userId to 0, and the
		// adapter passes that rewritten value to each fragment in its arguments.
		initView();
		initListener();
		gridAlbumFragment = new GridAlbumFragment();
		pagerAlbumFragment = new PagerAlbumFragment();
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(gridAlbumFragment);
		fragments.add(pagerAlbumFragment);
		fragmentTabAdapter = new FragmentTabAdapter(this, fragments,
				R.id.fragment_content, userId);
		// With currentTab still -1, this adds the grid fragment to the container and makes tab 0
		// current.
		fragmentTabAdapter.onCheckedChanged(0);
		changeTitle();
	}

	private void initView() {
		initBackView();
		this.styleButton = (ImageButton) findViewById(R.id.style_button);
		this.deleteTv = (TextView) findViewById(R.id.delete_button);
		this.cancelTv = (TextView) findViewById(R.id.cancel_button);
		// Viewing one's own id is folded into the 0 case, so an extra equal to loginUser.ui gets
		// the own-album title and menu rules.
		if (userId == loginUser.ui) {
			userId = 0;
		}
		if (userId != 0) {
			// The title first shows the numeric id followed by the album suffix. The callback
			// below replaces the id with the user name when the lookup returns a user, and a null
			// user leaves the id title.
			this.titleText.setText(userId + "的相册");
			ModelGetHelper modelGetHelper = new ModelGetHelper(this,
					new Handler());
			modelGetHelper.getUser("" + userId, loginUser.tk,
					new UserGetListener() {

						@Override
						public void onGetUser(User user) {
							if (user != null)
								UserAlbumPicsActivity.this.titleText
										.setText(user.un + "的相册");
						}
					});
		} else {
			this.titleText.setText("我的相册");
		}

	}

	private void initListener() {
		View.OnClickListener buttonOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.left_button:
					onBackPressed();
					break;
				case R.id.cancel_button:
					if (fragmentTabAdapter != null) {
						gridAlbumFragment.cancel();
					}
					break;
				case R.id.delete_button:
					// The same button confirms either selection mode. Delete is checked first, so
					// if both report true, only deletePhoto runs.
					if (gridAlbumFragment.showDelete()) {
						gridAlbumFragment.deletePhoto();
					} else if (gridAlbumFragment.showSetCover()) {
						gridAlbumFragment.setCover();
					}

					break;
				case R.id.right_button:
					gridAlbumFragment.showMenuDilog();
					break;
				case R.id.style_button:
					// Toggles between tab 0 (grid) and tab 1 (pager), then refreshes the toolbar
					// for the new tab.
					if (fragmentTabAdapter.getCurrentTab() == 0) {
						fragmentTabAdapter.onCheckedChanged(1);
					} else {
						fragmentTabAdapter.onCheckedChanged(0);
					}
					changeTitle();
					break;

				}
			}
		};
		rightButton.setOnClickListener(buttonOnClickListener);
		leftButton.setOnClickListener(buttonOnClickListener);
		deleteTv.setOnClickListener(buttonOnClickListener);
		styleButton.setOnClickListener(buttonOnClickListener);
		cancelTv.setOnClickListener(buttonOnClickListener);

	}

	/**
	 * Sets toolbar visibility for the current tab. The right menu button appears only on the grid
	 * tab, for the own album (userId 0), and when the grid reports more than one item. The style
	 * button stays hidden in every case while its icon is swapped to match the tab.
	 */
	public void changeTitle() {
		if (fragmentTabAdapter.getCurrentTab() == 0) {
			if (userId != 0) {
				rightButton.setVisibility(View.GONE);
			} else {
				if (gridAlbumFragment.getSize() <= 1) {
					rightButton.setVisibility(View.GONE);
				} else {
					rightButton.setVisibility(View.VISIBLE);
				}
			}
			styleButton.setVisibility(View.GONE);
			styleButton.setImageResource(R.drawable.top_grid_ic);
		} else {
			rightButton.setVisibility(View.GONE);
			styleButton.setVisibility(View.GONE);
			styleButton.setImageResource(R.drawable.top_line_ic);
		}
	}

	@Override
	public void onBackPressed() {
		// While the grid is in delete or set-cover mode, back leaves that mode instead of closing
		// the screen.
		if (fragmentTabAdapter.getCurrentTab() == 0
				&& (gridAlbumFragment.showDelete() || gridAlbumFragment
						.showSetCover())) {
			gridAlbumFragment.cancel();
		} else  {
			finish();
		}

	}

	/**
	 * Enters confirm mode: the delete text view becomes a confirm button and cancel appears, while
	 * the back, menu and style buttons are hidden.
	 */
	public void showSetLayout() {
		deleteTv.setText("确定");
		deleteTv.setVisibility(View.VISIBLE);
		cancelTv.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		styleButton.setVisibility(View.GONE);

	}

	public void showdeleteLayout() {
		deleteTv.setText("删除");
		deleteTv.setVisibility(View.VISIBLE);
		cancelTv.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.GONE);
		styleButton.setVisibility(View.GONE);
	}

	/**
	 * Restores the normal toolbar and decides the right button from the grid size alone, showing
	 * it when there are two or more items.
	 */
	public void cancel() {
		deleteTv.setVisibility(View.GONE);
		cancelTv.setVisibility(View.GONE);
		leftButton.setVisibility(View.VISIBLE);
		if (gridAlbumFragment.getSize() <= 1) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
		}
		styleButton.setVisibility(View.GONE);
	}

	/**
	 * Keeps one fragment of the list visible in the container at a time and tracks its index in
	 * currentTab, which is -1 until the first switch.
	 */
	static class FragmentTabAdapter {

		private List<Fragment> fragments;
		private FragmentActivity fragmentActivity;
		private int fragmentContentId;
		private int currentTab = -1;
		private int userId;

		public FragmentTabAdapter(FragmentActivity fragmentActivity,
				List<Fragment> fragments, int fragmentContentId, int userId) {
			this.fragments = fragments;
			this.fragmentActivity = fragmentActivity;
			this.fragmentContentId = fragmentContentId;
			this.userId = userId;

		}

		/**
		 * Does nothing if index is already current. A fragment not yet added gets arguments
		 * holding userId and, when present, the album of the fragment being left; it is added and
		 * the old one is hidden in one transaction. An already added fragment is shown through
		 * showTab. For example, the first move from grid to pager passes the grid's loaded album
		 * to the new pager.
		 */
		public void onCheckedChanged(int index) {

			if (index != currentTab) {
				final Fragment fragment = fragments.get(index);
				FragmentTransaction ft = obtainFragmentTransaction();
				if (currentTab != -1) {
					getCurrentFragment().onPause();
				}
				if (fragment.isAdded()) {
					showTab(index);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("userId", userId);
					if (currentTab == 1) {
						PagerAlbumFragment pagerAlbumFragment = (PagerAlbumFragment) fragments
								.get(1);
						if (pagerAlbumFragment.getUserAlbum() != null) {
							bundle.putSerializable("userAlbum",
									pagerAlbumFragment.getUserAlbum());
						}
					} else if (currentTab == 0) {
						GridAlbumFragment gridAlbumFragment = (GridAlbumFragment) fragments
								.get(0);
						if (gridAlbumFragment.getUserAlbum() != null) {
							bundle.putSerializable("userAlbum",
									gridAlbumFragment.getUserAlbum());
						}
					}
					fragment.setArguments(bundle);
					ft.add(fragmentContentId, fragment);
					if (currentTab != -1) {
						ft.hide(getCurrentFragment());
					}
					// commitAllowingStateLoss lets the switch go through even after the activity
					// state was saved, though that change is lost if the state is later restored.
					ft.commitAllowingStateLoss();
					currentTab = index;
				}

			}

		}

		/**
		 * Commits one transaction per fragment, showing the one at index and hiding the rest. When
		 * leaving the grid (currentTab 0), it pushes the grid's album into the shown fragment,
		 * which is cast to the pager type.
		 */
		private void showTab(int index) {

			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				FragmentTransaction ft = obtainFragmentTransaction();
				if (index == i) {
					if (currentTab == 0) {
						GridAlbumFragment gridAlbumFragment = (GridAlbumFragment) fragments
								.get(0);
						if (gridAlbumFragment.getUserAlbum() != null) {
							((PagerAlbumFragment) fragment)
									.setUserAlbum(gridAlbumFragment
											.getUserAlbum());
						}
					}
					ft.show(fragment);
				} else {
					ft.hide(fragment);
				}
				ft.commitAllowingStateLoss();
			}
			currentTab = index;
		}

		private FragmentTransaction obtainFragmentTransaction() {

			FragmentTransaction ft = fragmentActivity
					.getSupportFragmentManager().beginTransaction();

			return ft;
		}

		public int getCurrentTab() {
			return currentTab;
		}

		/**
		 * Valid only once a tab is current; with currentTab -1 the list lookup would throw.
		 */
		public Fragment getCurrentFragment() {
			return fragments.get(currentTab);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers this on the main thread by its method-name convention. Only type 6 events
	 * reload the saved login user and check it again.
	 */
	public void onEventMainThread(AppBusEvent.UserEvent event) {
		if (event.type == 6) {
			loginUser = SharePrefUtil.getInstance().getLoginUser();
			refreshLoginView();
		}
	}

	private void refreshLoginView() {
		// A missing user or an empty token closes the album screen.
		if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
			finish();
		} 
	}
}
