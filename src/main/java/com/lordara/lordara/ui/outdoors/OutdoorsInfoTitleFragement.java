/*
 * Shows the header page of one outdoor route: its title, travel time, cover image, scenery,
 * intensity and difficulty rings, a horizontal list of activities, and share and collect controls.
 * On activity creation it reads an OutdoorsInfo from the arguments, binds views, shows what that
 * object already holds, then starts three requests: the full route detail, the collect state and
 * the activity list. The detail reply replaces the outdoorsInfo field and refreshes the page. The
 * collect reply fills collectStateInfo, which drives the collect checkbox. Share results and
 * collect changes arrive as EventBus events, filtered by transaction id or route id and type;
 * registration lasts from onActivityCreated to onDestroy.
 */
package com.lordara.lordara.ui.outdoors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.libs.net.Response;
import com.lordara.libs.net.cache.CachePolicy;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.CollectStateInfo;
import com.lordara.lordara.bean.OutdoorsActiveInfo;
import com.lordara.lordara.bean.OutdoorsInfo;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.cache.ModelCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.ModelGetHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.listener.CheckCollectListener;
import com.lordara.lordara.ui.adapter.SimpleRecyclerViewBaseAdapter;
import com.lordara.lordara.ui.base.BaseFragment;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.ui.photo.ImageActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.RecycleViewDivider;
import com.lordara.lordara.view.TextRoundProgressBar;
import com.lordara.lordara.view.windows.PopupShareWindows;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class OutdoorsInfoTitleFragement extends BaseFragment implements View.OnClickListener {
  /**
   * Starts as the object passed in the arguments and is replaced by the detail reply; every
   * request and click reads its id, so it must never be null after onActivityCreated.
   */
  private OutdoorsInfo outdoorsInfo;
  private TextView titleText;
  private TextView contentText;
  private TextRoundProgressBar sceneryRb;
  private TextRoundProgressBar strenghtRb;
  private TextRoundProgressBar difficultyRb;
  private OutdoorsContentFragement outdoorsContentFragement;
  private OutdoorsNoticeFragement outdoorsNoticeFragement;
  private TextView timeText;
  private ImageView imageView;
  private ImageView shareIv;
  private CheckedTextView collectText;
  private RecyclerView recyclerView;
  private LinearLayout bottomView;
  private ItemActiveInfoAdapter activeListAdapter;
  /**
   * Null until the collect check answers; doCollect and the collect event handler both branch on
   * that null.
   */
  private CollectStateInfo collectStateInfo;
  /**
   * Set to a new random id each time the share window opens; share result events whose transaction
   * differs are ignored.
   */
  private String transaction;

  @Override protected View getLoadingTargetView() {
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The fragment manager attaches the view itself, so the inflater must not attach it to the
    // container.
    return inflater.inflate(R.layout.outdoors_info_title_layout, container, false);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Paired with unregister in onDestroy; the onEventMainThread methods below only receive events
    // while registered.
    EventBus.getDefault().register(this);
    // The arguments must hold a Serializable OutdoorsInfo under "outdoorsInfo"; the view setup and
    // all three requests read it.
    outdoorsInfo = (OutdoorsInfo) getArguments().getSerializable("outdoorsInfo");
    // Order matters: initView fills the view fields that initListener and initData use, and the
    // requests run last so their callbacks find the views ready.
    initView();
    initListener();
    initData();
    getOutdoorsInfo();
    getCollectInfo();
    getOutdoorsAtiveList();
  }

  private void getOutdoorsAtiveList() {
    new HttpHelper(mActivity)
        .post(Request.getRequset("/outingstrategy/app/activity_sys/activity_list"),
            new AbstractHttpListener() {
              // Carries the parsed list from doInBackground to doInUI, since the two callbacks
              // share only the listener object.
              List<OutdoorsActiveInfo> outdoorsActiveInfoList;

              @Override public void doInUI(Request request, Response response) {
                // A failed request, or a reply with no list, leaves the adapter as it was, which
                // is empty at first.
                if (response.getSuccess() == Constants.STATUS_SUCCESS && outdoorsActiveInfoList != null) {
                  activeListAdapter.setData(outdoorsActiveInfoList);
                  activeListAdapter.notifyDataSetChanged();
                }
              }

              @Override public void doInBackground(Request request, Response response) {
                if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                  outdoorsActiveInfoList = response.listFrom(OutdoorsActiveInfo.class,"activity_list");
                }
              }

              @Override public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                // Both parameters come from fields of the fragment, so the route id sent is
                // whatever outdoorsInfo holds when the request builds its params.
                params.put("token", OutdoorsInfoTitleFragement.this.loginUser.tk);
                params.put("line_id", OutdoorsInfoTitleFragement.this.outdoorsInfo.getId());
                return params;
              }
            });
  }

  /**
   * 获取户外详细信息
   */
  private void getOutdoorsInfo() {
    new HttpHelper(mActivity)
        .post(Request.getRequset("/outingstrategy/app/line_sys/line_list"), new AbstractHttpListener() {
          // Shadows the fragment field of the same name; the outer one is reached through
          // OutdoorsInfoTitleFragement.this.
          OutdoorsInfo outdoorsInfo;

          @Override public void doInUI(Request request, Response response) {
            if (response.getSuccess() == Constants.STATUS_SUCCESS && outdoorsInfo != null) {
              // Only replies that did not come from the cache are written to the model cache, so a
              // cached copy is not saved again.
              if (!response.isCache()) {
                ModelCacheUtil.getInstance().saveOutdoorsInfo(outdoorsInfo);
              }
              // Stored before refreshData because refreshData and the later click handlers read
              // the fragment field, not this local one.
              OutdoorsInfoTitleFragement.this.outdoorsInfo = outdoorsInfo;
              // A screen left before the reply came has nothing to show it on.
              if (isAdded()) {
                refreshData();
              }
            }
          }

          @Override public void doInBackground(Request request, Response response) {
            if (response.getSuccess() == Constants.STATUS_SUCCESS) {
              List<OutdoorsInfo> list = response.listFrom(OutdoorsInfo.class, "line_list");
              if (list != null && list.size() > 0) {
                // Only the first entry is used; an empty or missing list leaves the local null, so
                // doInUI changes nothing.
                outdoorsInfo = list.get(0);
              }
            }
          }

          @Override public TreeMap<String, Object> getParams(Request request) {
            TreeMap<String, Object> params = new TreeMap<String, Object>();
            params.put("token", OutdoorsInfoTitleFragement.this.loginUser.tk);
            // The id_list parameter carries just this route's id, which is why only one entry is
            // expected back.
            params.put("id_list", OutdoorsInfoTitleFragement.this.outdoorsInfo.getId());
            return params;
          }
        });
  }

  private void getCollectInfo() {
    // The value 2 is the collect type sent here, in doCollect and checked in the CollectEvent
    // handler; the listener stores the result and updates the checkbox.
    new ModelGetHelper(mActivity)
        .getCollectInfo(CachePolicy.POLICY_ON_NET_ERROR, loginUser.tk, 2, outdoorsInfo.getId(),
            new CheckCollectListener() {
              @Override public void onCheckCollect(CollectStateInfo collectStateInfo) {
                OutdoorsInfoTitleFragement.this.collectStateInfo = collectStateInfo;
                initCollectData();
              }
            });
  }

  private void initCollectData() {
    if (collectStateInfo != null) {
      // Only state 1 shows as checked; any other value clears the box.
      collectText.setChecked(collectStateInfo.getState() == 1);
    }
  }

  private void doCollect() {
    if (collectStateInfo != null) {
      // State 1 sends a change with 2, any other state sends 1; the checkbox is not touched here,
      // only by initCollectData after a check or a CollectEvent.
      if (collectStateInfo.getState() == 1) {
        // 取消收藏
        new ModelGetHelper(mActivity)
            .doChangeCollect(loginUser.tk, 2, outdoorsInfo.getId(),
                2);
      } else {
        // 收藏
        new ModelGetHelper(mActivity)
            .doChangeCollect(loginUser.tk, 2, outdoorsInfo.getId(),
                1);
      }
    } else {
      // With no known state the tap cannot choose a direction, so the user is told and the check
      // is retried for the next tap.
      AppUtils.showMsg(mActivity, "获取收藏信息异常");
      getCollectInfo();
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  protected void initView() {
    timeText = (TextView) findViewById(R.id.outdoors_info_time_tv);
    titleText = (TextView) findViewById(R.id.outdoors_info_title_tv);
    contentText = (TextView) findViewById(R.id.outdoors_info_content_tv);
    sceneryRb = (TextRoundProgressBar) findViewById(R.id.outdoors_info_scenery_rb);
    strenghtRb = (TextRoundProgressBar) findViewById(R.id.outdoors_info_strenght_rb);
    difficultyRb = (TextRoundProgressBar) findViewById(R.id.outdoors_info_difficulty_rb);
    imageView = (ImageView) findViewById(R.id.outdoors_info_bg_iv);
    shareIv = (ImageView) findViewById(R.id.outdoors_info_share_iv);
    collectText = (CheckedTextView) findViewById(R.id.outdoors_info_collect_iv);
    bottomView = (LinearLayout) findViewById(R.id.outdoors_info_bottom_view);
    recyclerView = (RecyclerView) findViewById(R.id.outdoors_info_active_list);
    // The header area height is four fifths of the screen width, for example 1080 px wide gives
    // 864 px; the cast truncates any fraction.
    findViewById(R.id.outdoors_info_view).getLayoutParams().height =
        (int) ((AppUtils.getScreenWidth() / 5.0 * 4.0));

    LinearLayoutManager mLayoutManager =
        new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(mLayoutManager);
    // Adds a 6 dp white gap between the horizontally scrolling activity items.
    RecycleViewDivider dividerLine = new RecycleViewDivider(LinearLayoutManager.HORIZONTAL);
    dividerLine.setSize(AppUtils.dpToPx(6.0F));
    dividerLine.setColor(Color.WHITE);
    recyclerView.addItemDecoration(dividerLine);

    // Starts with a null list; the activity list reply fills it through setData.
    activeListAdapter = new ItemActiveInfoAdapter(mActivity, null);
    activeListAdapter.setOnItemClickLitener(new SimpleRecyclerViewBaseAdapter.OnItemClickLitener() {
      @Override public void onItemClick(View view, int position) {
        Intent intent = new Intent(mActivity,OutdoorsActiveInfoActivity.class);
        // Passes the adapter's item at the tapped position to the activity detail screen.
        intent.putExtra("outdoorsActiveInfo", activeListAdapter.getChildItemViewData(position));
        startActivity(intent);
      }
    });
    recyclerView.setAdapter(activeListAdapter);
  }

  private void initListener() {
    titleText.setOnClickListener(this);
    imageView.setOnClickListener(this);
    findViewById(R.id.outdoors_info_introduce_tv).setOnClickListener(this);
    findViewById(R.id.outdoors_info_back_iv).setOnClickListener(this);
    findViewById(R.id.outdoors_info_notice_tv).setOnClickListener(this);
    findViewById(R.id.outdoors_info_scenery_tv).setOnClickListener(this);
    findViewById(R.id.outdoors_info_start_tv).setOnClickListener(this);
    findViewById(R.id.outdoors_info_active_list_tv).setOnClickListener(this);
    shareIv.setOnClickListener(this);
    collectText.setOnClickListener(this);
  }

  private void initData() {
    // A passed-in object with an empty title shows nothing here until the detail reply arrives and
    // refreshData calls this again.
    if (!TextUtils.isEmpty(outdoorsInfo.getTitle())) {
      timeText.setText(outdoorsInfo.getTravel_time());
      titleText.setText(outdoorsInfo.getTitle());
      ImageCacheUtil.bindImage(mActivity, imageView, outdoorsInfo.getLine_img(), "auto");
    }
  }

  private void refreshData() {
    // Rebinds the header fields first, then the fields only the full detail reply carries:
    // introduction and the three level rings.
    initData();
    contentText.setText(outdoorsInfo.getIntroduce());
    sceneryRb.setProgress(outdoorsInfo.getScenery_level());
    strenghtRb.setProgress(outdoorsInfo.getIntensity_level());
    difficultyRb.setProgress(outdoorsInfo.getDifficulty_level());
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.outdoors_info_bg_iv:
        Intent intent = new Intent(mActivity,ImageActivity.class);
        intent.putExtra("url",outdoorsInfo.getLine_img());
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
        break;
      case R.id.outdoors_info_title_tv:
        // The content fragment is built once, on the first tap, with outdoorsInfo as it is then;
        // later taps reuse it and do nothing while it is still added.
        if (outdoorsContentFragement == null) {
          outdoorsContentFragement = new OutdoorsContentFragement();
          Bundle bundle = new Bundle();
          bundle.putSerializable("outdoorsInfo", outdoorsInfo);
          outdoorsContentFragement.setArguments(bundle);
        } else {
          if (outdoorsContentFragement.isAdded()) {
            break;
          }
        }
        // The host activity must be an OutdoorsInfoActivity, or this cast throws.
        FragmentTransaction ft = ((OutdoorsInfoActivity) mActivity).getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
        ft.add(R.id.tab_content, outdoorsContentFragement);
        // Added to the back stack under its class name, so Back removes the overlay instead of
        // leaving the screen.
        ft.addToBackStack(outdoorsContentFragement.getClass().toString());
        // Allows the commit even after the activity has saved its state, at the cost of the
        // transaction not being restored.
        ft.commitAllowingStateLoss();
        break;
      case R.id.outdoors_info_back_iv:
        mActivity.onBackPressed();
        break;
      case R.id.outdoors_info_share_iv:
        // 分享当前
        PopupShareWindows popupShareWindows = new PopupShareWindows(mActivity,mainView);
        TreeMap<String, Object> param = new TreeMap<>();
        param.put("id",outdoorsInfo.getId());
        popupShareWindows.initData(outdoorsInfo.getTitle(),
            outdoorsInfo.getSub_title(),
            HttpHelper.createGetUrl("/sharing/web-xing-hu-wai/index.html", param),
            outdoorsInfo.getLine_img());
        // A UUID with hyphens removed gives 32 hex characters; a fresh one per share means replies
        // to an older share window no longer match.
        transaction = String.valueOf(UUID.randomUUID()).replaceAll("-", "");
        popupShareWindows.setTransaction(transaction);
        break;
      case R.id.outdoors_info_collect_iv:
        // 收藏
        doCollect();
        break;
      case R.id.outdoors_info_introduce_tv:
        Intent introduceIntent = new Intent(mActivity,BearX5WebViewActivity.class);
        introduceIntent.putExtra("title",outdoorsInfo.getTitle());
        introduceIntent.putExtra("share",true);
        introduceIntent.putExtra("icon",outdoorsInfo.getLine_img());
        introduceIntent.putExtra("content",outdoorsInfo.getSub_title());
        TreeMap<String, String> treeMap = new TreeMap<>();
        treeMap.put("line_id",outdoorsInfo.getId());
        // The introduction page gets only line_id, while the scenery page below also gets the
        // token.
        introduceIntent.putExtra("url",HttpHelper.createGetUrl("/lordara-h5/web-xing-cheng-jie-shao/index.html",treeMap));
        mActivity.startActivity(introduceIntent);
        break;
      case R.id.outdoors_info_scenery_tv:
        Intent sceneryIntenet = new Intent(mActivity,BearX5WebViewActivity.class);
        sceneryIntenet.putExtra("title","风景特色");
        sceneryIntenet.putExtra("share",false);
        TreeMap<String, String> treeMapParam = new TreeMap<>();
        treeMapParam.put("line_id",outdoorsInfo.getId());
        treeMapParam.put("token",loginUser.tk);
        sceneryIntenet.putExtra("url",HttpHelper.createGetUrl("/lordara-h5/web-feng-jing-te-se/index.html",treeMapParam));
        mActivity.startActivity(sceneryIntenet);
        break;
      case R.id.outdoors_info_notice_tv:
        if (outdoorsNoticeFragement == null) {
          outdoorsNoticeFragement = new OutdoorsNoticeFragement();
          Bundle bundle = new Bundle();
          // The notice text is captured when the fragment is first built; later taps reuse that
          // fragment.
          bundle.putSerializable("content", outdoorsInfo.getNotice());
          outdoorsNoticeFragement.setArguments(bundle);
        } else {
          if (outdoorsNoticeFragement.isAdded()) {
            break;
          }
        }
        FragmentTransaction ft1 =
            ((OutdoorsInfoActivity) mActivity).getSupportFragmentManager().beginTransaction();
        ft1.setCustomAnimations(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
        ft1.add(R.id.tab_content, outdoorsNoticeFragement);
        ft1.addToBackStack(outdoorsNoticeFragement.getClass().toString());
        ft1.commitAllowingStateLoss();
        break;
      case R.id.outdoors_info_active_list_tv:
        // 进入档期列表
        Intent activeIntent = new Intent(mActivity,OutdoorsListActivity.class);
            activeIntent.putExtra("line_id",outdoorsInfo.getId());
            startActivity(activeIntent);
            break;
      case R.id.outdoors_info_start_tv:
        // The first tap swaps the start label for the next arrow; both then ask the host activity
        // to move to position 1.
        findViewById(R.id.outdoors_info_start_tv).setVisibility(View.GONE);
        ImageView nextImg=(ImageView) findViewById(R.id.outdoors_info_next_iv);
        nextImg.setOnClickListener(this);
        nextImg.setVisibility(View.VISIBLE);
        ((OutdoorsInfoActivity) mActivity).setPosition(1);

        break;
      case R.id.outdoors_info_next_iv:
            ((OutdoorsInfoActivity) mActivity).setPosition(1);
            break;
    }
  }

  public void onEventMainThread(AppBusEvent.WeiboEvent weiboEvent) {
    // Only a Weibo reply for the share opened from this fragment is handled.
    if (TextUtils.equals(weiboEvent.baseResp.transaction, transaction)) {
      onResponse(weiboEvent.baseResp);
    }
  }

  public void onResponse(BaseResponse baseResp) {
    // Error codes other than these three show no message.
    switch (baseResp.errCode) {
      case WBConstants.ErrorCode.ERR_OK:
        AppUtils.showMsg(mActivity, "分享成功");
        break;
      case WBConstants.ErrorCode.ERR_CANCEL:
        AppUtils.showMsg(mActivity, "分享取消");
        break;
      case WBConstants.ErrorCode.ERR_FAIL:
        AppUtils.showMsg(mActivity, "分享失败" + "Error Message: " + baseResp.errMsg);
        break;
    }
  }

  public void onEventMainThread(AppBusEvent.WeixinEvent event) {
    // Only type 2 WeChat events for this fragment's transaction are handled; any status not listed
    // is shown as a failure.
    if (event.type == 2 && TextUtils.equals(event.transaction, transaction)) {
      String result = "";
      switch (event.status) {
        case BaseResp.ErrCode.ERR_OK:
          result = "分享成功";
          break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
          result = "分享取消";
          break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
          result = "分享被拒绝";
          break;
        default:
          result = "分享失败";
          break;
      }
      AppUtils.showMsg(mActivity, result);
    }
  }

  public void onEventMainThread(AppBusEvent.CollectEvent event){
    // 收藏事件通到这里，判断是否需要更新收藏状态
    if (2==event.getCollectInfo().getType()){
      if (TextUtils.equals(event.getCollectInfo().getId(),outdoorsInfo.getId())){
        // With no known state there is nothing to update, so the state is fetched again.
        if (collectStateInfo==null){
          // 重新获取收藏状态
          getCollectInfo();
        }else{
          // The event's change type is stored as the state, so only a change type of 1 shows the
          // box as checked.
          collectStateInfo.setState(event.getChangType());
          initCollectData();
        }
      }
    }
  }

  /**
   * Static, so the adapter holds no reference to the fragment; it binds one cover, title and time
   * per activity.
   */
  static class ItemActiveInfoAdapter
      extends SimpleRecyclerViewBaseAdapter<OutdoorsActiveInfo, ItemActiveInfoAdapter.ItemViewHolder> {
    public ItemActiveInfoAdapter(Activity context, List list) {
      super(context, list);
    }

    @Override protected void onBindChildViewHolder(ItemViewHolder holder, int position) {
      OutdoorsActiveInfo outdoorsActiveInfo = list.get(position);
      holder.titleText.setText(outdoorsActiveInfo.getTitle());
      // The time text shows the activity's getLastdays value.
      holder.timeText.setText(outdoorsActiveInfo.getLastdays());
      ImageCacheUtil.bindImage(mActivity,holder.activeImage,outdoorsActiveInfo.getCover_url(),"media");
    }

    @Override public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent,
        int viewType) {
      RecyclerView.ViewHolder viewHolder =
          new ItemViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_outdoorsinfo_active_layout,null));
      return viewHolder;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
      public TextView timeText;
      public TextView titleText;
      public ImageView activeImage;

      public ItemViewHolder(View itemView) {
        super(itemView);
        activeImage=(ImageView) itemView.findViewById(R.id.item_outdoors_info_active_iv);
        titleText = (TextView) itemView.findViewById(R.id.item_outdoors_info_active_title);
        timeText = (TextView) itemView.findViewById(R.id.item_outdoors_info_active_time);
      }
    }
  }
}
