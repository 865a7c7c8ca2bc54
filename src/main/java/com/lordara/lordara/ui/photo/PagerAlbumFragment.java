/*
 * Pages through an album's photos, one ImageView per page, under an "n/size" counter. The album
 * comes from setUserAlbum called before creation, else from the "userAlbum" argument, else from a
 * post to /gallery/photo/list. That post's result is parsed on a background thread and shown on
 * the UI thread. Each change of album rebuilds the adapter through initPager, which also resets
 * the counter to the first page.
 */
package com.lordara.lordara.ui.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.AlbumInfo;
import com.lordara.lordara.bean.UserAlbum;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The album one photo a page. Arguments as for GridAlbumFragment: "userId" (0 is the own album)
 * and, when the other tab already has it, "userAlbum"; otherwise the album is loaded from
 * /gallery/photo/list. A page opens ImagePagerActivity at that photo.
 */
public class PagerAlbumFragment extends BaseFragment {
    private ViewPager viewPager;
    private TextView numText;
    /**
     * Null until set by setUserAlbum, the arguments or a successful load; getPhotos turns null
     * into an empty list so the adapter and counter still work.
     */
    private UserAlbum userAlbum;
    private int userId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_album, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing userId reads as 0, which getPictureList sends without user_id.
        userId = getArguments().getInt("userId", 0);
        viewPager = (ViewPager) findViewById(R.id.view_page);
        numText = (TextView) findViewById(R.id.num_text);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showNum(position);
            }
        });
        // An album set through setUserAlbum before this point wins over the argument.
        if (userAlbum == null) {
            userAlbum = (UserAlbum) getArguments().getSerializable("userAlbum");
        }
        if (userAlbum == null) {
            showLoading();
            getPictureList();
        } else {
            initPager();
        }
    }

    public UserAlbum getUserAlbum() {
        return userAlbum;
    }

    public void setUserAlbum(UserAlbum userAlbum) {
        this.userAlbum = userAlbum;
        // Before the view exists, only the field is kept for onActivityCreated; afterwards the
        // pager is rebuilt at once.
        if (viewPager != null) {
            initPager();
        }
    }

    private List<AlbumInfo> getPhotos() {
        return userAlbum == null || userAlbum.getPhoto_list() == null
                ? new ArrayList<AlbumInfo>() : userAlbum.getPhoto_list();
    }

    private void initPager() {
        viewPager.setAdapter(new AlbumPagerAdapter(getPhotos()));
        // A new adapter starts at page 0, so the counter is set to match.
        showNum(0);
    }

    private void showNum(int position) {
        int size = getPhotos().size();
        // Positions count from 0: position 2 of 5 photos reads 3/5, and an empty album shows the
        // no-photos text instead.
        numText.setText(size == 0 ? "还没有照片" : (position + 1) + "/" + size);
    }

    private void getPictureList() {
        new HttpHelper(mActivity).post(Request.getRequset("/gallery/photo/list"), CachePolicy.POLICY_ON_NET_ERROR, new AbstractHttpListener() {
            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<>();
                // The token goes with every request, and user_id only for a non-zero id.
                params.put("token", loginUser.tk);
                if (userId != 0)
                    params.put("user_id", userId);
                return params;
            }

            @Override
            public void doInBackground(Request request, Response response) {
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // The result is parsed here, off the UI thread; a failed status leaves
                    // userAlbum untouched for doInUI to check.
                    userAlbum = new Gson().fromJson(response.result, UserAlbum.class);
                }
            }

            @Override
            public void doInUI(Request request, Response response) {
                // Success needs both the status and an album: Gson gives null for an empty result,
                // which lands in the error branch.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS && userAlbum != null) {
                    hideLoading();
                    initPager();
                } else {
                    AppUtils.showMsgCenter(mActivity, response.getMsg());
                    showError(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry shows loading again and repeats the same request.
                            showLoading();
                            getPictureList();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected View getLoadingTargetView() {
        return viewPager;
    }

    class AlbumPagerAdapter extends PagerAdapter {
        private final List<AlbumInfo> list;

        AlbumPagerAdapter(List<AlbumInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // The page count follows the list the adapter was built with; a later album needs a
            // new adapter through initPager.
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(mActivity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The page fills the pager, and FIT_CENTER shows the whole photo.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageCacheUtil.bindImage(mActivity, imageView, list.get(position).getUrl(), "media");
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The url list is built at tap time from the adapter's list, so the viewer
                    // gets all photos in order and opens at this page.
                    ArrayList<String> imageList = new ArrayList<String>();
                    for (AlbumInfo albumInfo : list) {
                        imageList.add(albumInfo.getUrl());
                    }
                    Intent intent = new Intent(mActivity, ImagePagerActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("imageList", imageList);
                    startActivity(intent);
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view the pager drops, pairing with the addView in instantiateItem.
            container.removeView((View) object);
        }
    }
}
