/*
 * Lets a user rate a finished activity order on three star scales, write a review, attach photos
 * and send it to the server. onCreate reads the order from the intent, and initView fills the
 * header from it and sets up a photo grid. The grid adapter shows the selected photos plus an add
 * tile, and the picker and preview screens report back through onActivityResult, which edits
 * selectedPhotos. commit checks the input and uploads each local photo, replacing its path with
 * the returned URL. A shared counter then calls addComment once the last upload ends, and
 * addComment posts the form and finishes with RESULT_OK on success.
 */
package com.lordara.lordara.ui.active;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordara.libs.net.Response;
import com.lordara.libs.photopicker.PhotoPagerActivity;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.ImageCacheUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.lordara.lordara.view.StarChooseView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 添加活动评价
 */
public class ActiveCommentAddActivity extends BaseBackTextActivity {
    /**
     * Parcelable from the "order" extra; initView and addComment dereference it, so the activity
     * needs this extra to start.
     */
    private Order order;
    ImageView activeImage;
    TextView activeTitleText;
    TextView dayText;
    TextView leaderText;
    TextView priceText;
    private StarChooseView scenicStarView;//景点
    private StarChooseView experienceStarView;//游玩体验
    private StarChooseView serviceStarView;//领队服务
    private EditText commentEdit;//评价内容
    TextView confirmButton;

    private GridAdapter mAdapter;
    private GridView mGridView;
    /**
     * Holds local file paths or http URLs; a successful upload replaces its entry in place with
     * the remote URL, and addComment sends the whole list joined by commas.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<>();
    private CheckBox anonymBox;
    private TextView imageLimitText;

    /**
     * Side of each square grid cell, one fifth of the screen width.
     */
    int photoWidth;
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = getIntent().getParcelableExtra("order");
        // Defaults to -1 when the caller passes no "position" extra.
        position =getIntent().getIntExtra("position",-1);
        setContentView(R.layout.activity_active_comment_add);
        initView();
        initListener();
    }


    private void initView() {
        initBackView();
        titleText.setText("发表评价");
        activeImage = (ImageView) findViewById(R.id.active_image);
        activeTitleText = (TextView) findViewById(R.id.active_title_text);
        dayText = (TextView) findViewById(R.id.active_day_text);
        leaderText = (TextView) findViewById(R.id.active_leader_text);
        priceText = (TextView) findViewById(R.id.active_price_text);
        scenicStarView = (StarChooseView) findViewById(R.id.scenic_star_view);
        experienceStarView = (StarChooseView) findViewById(R.id.experience_star_view);
        serviceStarView = (StarChooseView) findViewById(R.id.service_star_view);
        commentEdit = (EditText) findViewById(R.id.active_comment_edit);
        anonymBox = (CheckBox) findViewById(R.id.anonym_box);
        mGridView = (GridView) findViewById(R.id.grid_view);
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        imageLimitText = (TextView) findViewById(R.id.image_limit_text);

        scenicStarView.setTitleText("景点点评");
        experienceStarView.setTitleText("游玩体验");
        serviceStarView.setTitleText("领队服务");

        ImageCacheUtil.bindImage(this,activeImage, order.activity_pic_url);
        activeTitleText.setText(order.activity_name);
        SimpleDateFormat sf = new SimpleDateFormat("MM月dd日", Locale.getDefault());
        // Builds a "start-end" range from the order's two timestamps, each passed to Date(long)
        // and formatted as month and day with the default locale.
        dayText.setText(sf.format(new Date(order.activity_start_time)) + "-" + sf.format(new Date(order.activity_end_time)));
        leaderText.setText("领队："+order.leader_name);
        priceText.setText("￥" + order.price);


        photoWidth = AppUtils.getScreenWidth() / 5;
        // Grid is exactly three cells wide plus two gaps, e.g. a 1080 px screen gives photoWidth
        // 216 and a width of 648 plus twice getLardgeHeight().
        mGridView.getLayoutParams().width = photoWidth * 3 + AppUtils.getLardgeHeight()*2;
        // Transparent selector so tapping a cell shows no press highlight.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mAdapter = new GridAdapter(this);
        mGridView.setAdapter(mAdapter);


    }
    private void initListener() {

        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.confirm_button:
                        commit();
                        break;
                }

            }
        };
        confirmButton.setOnClickListener(myClickListener);
    }
    private void commit() {
        // Counters and the cancel flag are reset on every attempt so a failed earlier submit does
        // not affect this one.
        uploadLength = 0;
        haveUploadLength = 0;
        isCancelled = false;
        int scenic_star,experience_star,service_star;
        scenic_star =scenicStarView.getStar();
        experience_star =experienceStarView.getStar();
        service_star =serviceStarView.getStar();
        String content = commentEdit.getText().toString();
        // Checks run in order scenic, experience, service, then text; the first failure shows its
        // message and nothing is uploaded or posted, and a star value of zero or below counts as
        // unrated.
        if (scenic_star <= 0){
            AppUtils.showMsgCenter(this,"请先点评景点");
        }else if (experience_star<=0){
            AppUtils.showMsgCenter(this,"请先点评游玩体验");
        }else if (service_star<=0) {
            AppUtils.showMsgCenter(this,"请先点评领队服务");
        }else if (TextUtils.isEmpty(content)) {
            AppUtils.showMsgCenter(this,"评价内容不能为空");
        }else {
            showProgressDialog("提交中...");
            // 只上传本地图片，已上传的网络地址跳过
            for (int i =0;i<selectedPhotos.size();i++) {
                String path = selectedPhotos.get(i);
                // Empty entries are skipped too; the index i is passed so the uploaded URL lands
                // in the same slot of selectedPhotos.
                if (!TextUtils.isEmpty(path)&&!path.startsWith("http")){
                    File file = new File(path);
                    uploadFile(file,i);
                }
            }

            // uploadFile bumps uploadLength each time it is called, so zero here means no local
            // photo needed uploading and the comment is posted at once; otherwise plusLenghth
            // posts it after the last upload.
            if (uploadLength ==0) {
                addComment();
            }
        }
    }

    /**
     * uploadLength counts uploads started in this commit, haveUploadLength counts those finished;
     * isCancelled is shared by every upload of the commit through its cancellation signal.
     */
    int uploadLength ;
    int haveUploadLength ;
    boolean isCancelled = false;
    /**
     * Asks UploadTokenGetHelper for a token for the file using the user's tk, then either takes
     * the URL given back directly or uploads the file with the Qiniu UploadManager.
     */
    private void uploadFile(final File uploadFile,final int position) {
        new UploadTokenGetHelper(this).getUploadToken(uploadFile,loginUser.tk, new UploadTokenGetListener() {
            @Override
            public void onGetToken(String token, String fileName, String url, int state) {
                // A null token sets the shared flag, so the cancellation signal of every upload in
                // this commit then reports cancelled.
                if (token ==null)
                    isCancelled = true;
                // State 1 uses the returned URL directly and skips the Qiniu upload.
                if (state == 1) {
                    doSuccess(url);
                }else {
                    UploadManager uploadManager = new UploadManager();
                    // Uploads under the key fileName with the fetched token; the completion
                    // handler decides between counting the photo done and aborting.
                    uploadManager.put(uploadFile, fileName, token, new UpCompletionHandler()
                    {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject res) {
                            // Only HTTP 200 counts as success; otherwise the dialog is closed, a
                            // failure message is shown and the cancel flag is raised, and since
                            // the counter is not advanced addComment is not reached for this
                            // commit.
                            if (info.statusCode == 200){
                                doSuccess(url);
                            }else {
                                dismissProgressDialog();
                                AppUtils.showMsgCenter(ActiveCommentAddActivity.this,"图片上传失败");
                                isCancelled = true;
                            }
                        }
                    }, new UploadOptions(null, null, false, null, new UpCancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            return isCancelled;
                        }
                    }));
                }
            }

            private void doSuccess(String url) {
                // Overwrites the local path with the remote URL so pic_urls carries URLs rather
                // than device paths.
                selectedPhotos.set(position,url);
                plusLenghth();
            }
        });
        uploadLength ++;
    }
    /**
     * Synchronized so the increment and the comparison happen together; e.g. with three local
     * photos uploadLength is 3 and the third completion makes haveUploadLength 3 and triggers the
     * post.
     */
    private synchronized void plusLenghth() {
        haveUploadLength++;
        if (uploadLength == haveUploadLength) {
            addComment();
        }
    }

    /**
     * Posts the review to /line/comment_add; getParams reads the stars, text and checkbox when the
     * request is built, not when commit validated them.
     */
    private void addComment() {
        new HttpHelper(this).post(Request.getRequset("/line/comment_add"),
                new AbstractHttpListener() {
                    @Override
                    public void doInUI(Request request, Response response) {

                        int status = response.getSuccess();
                        // The progress dialog is closed either way; on failure the server message
                        // is shown and the screen stays open so the user can resubmit.
                        dismissProgressDialog();
                        if (status == Constants.STATUS_SUCCESS) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            AppUtils.showMsgCenter(ActiveCommentAddActivity.this, response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {

                        final TreeMap<String,Object> params = new TreeMap<String, Object>();
                        params.put("tk",loginUser.tk);
                        params.put("user_id",loginUser.ui);
                        params.put("activity_id",order.activity_id);
                        params.put("order_id",order.id);
                        params.put("scenic_star",scenicStarView.getStar());
                        params.put("experience_star",experienceStarView.getStar());
                        params.put("service_star",serviceStarView.getStar());
                        params.put("content",commentEdit.getText().toString());
                        params.put("pic_urls", StringUtils.listToString(selectedPhotos,","));
                        // Anonymity is sent as 1 when the box is checked and 2 otherwise.
                        params.put("is_anonym", anonymBox.isChecked() ?1:2);
                        return params;
                    }
                });
    }

    /**
     * Preview reuses the CODE_ALBUM request code, so its result is handled by the same branch of
     * onActivityResult as the picker.
     */
    public void previewPhoto(Intent intent) {
        startActivityForResult(intent,
                Constants.CODE_ALBUM);
    }



    @SuppressLint("HandlerLeak")
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Adds one extra slot for the add tile while below Constants.MAX_PIC_SIZE, e.g. three
         * photos give four cells; at the limit the tile is dropped.
         */
        public int getCount() {
            int count = selectedPhotos.size();
            if (count < Constants.MAX_PIC_SIZE)
                count++;
            return count;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates item_image once per recycled view and sizes its image to a photoWidth
            // square; the holder caches the ImageView for reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_image, parent, false);

                holder.image = (ImageView) convertView.findViewById(R.id.image);
                RelativeLayout.LayoutParams al =new RelativeLayout.LayoutParams(photoWidth,photoWidth);
                holder.image.setLayoutParams(al);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The last cell is the add tile only when there is room; at the limit every cell is a
            // photo.
            if (position == getCount() - 1 && selectedPhotos.size() < Constants.MAX_PIC_SIZE) {
                holder.image.setImageResource(R.drawable.photo_add_btn);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PhotoPickerIntent intent = new PhotoPickerIntent(ActiveCommentAddActivity.this);
                        intent.setPhotoCount(Constants.MAX_PIC_SIZE);
                        // The picker is told the overall maximum and how many photos are already
                        // chosen, so it can limit further picks.
                        intent.setHadPhotoCount(selectedPhotos.size());
                        startActivityForResult(intent, Constants.CODE_ALBUM);
                    }
                });
            } else {
                String path = selectedPhotos.get(position);
                // Entries starting with "http" are loaded as remote URIs, anything else as a local
                // file.
                Uri imgUri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
                Glide.with(ActiveCommentAddActivity.this)
                        .load(imgUri)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.ic_photo_black_48dp)
                        .error(R.drawable.ic_broken_image_black_48dp)
                        .into(holder.image);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //查看大图
                        Intent intent = new Intent(ActiveCommentAddActivity.this, PhotoPagerActivity.class);
                        // Preview gets the tapped index and the full list so it can open on that
                        // photo.
                        intent.putExtra("current_item", position);
                        intent.putExtra("photos", selectedPhotos);
                        previewPhoto(intent);
                    }
                });
            }
            return convertView;
        }

        public String getString(String s) {
            String path = null;
            if (s == null)
                return "";
            for (int i = s.length() - 1; i > 0; i++) {
                s.charAt(i);
            }
            return path;
        }


        public class ViewHolder {
            public ImageView image;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and leave the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_ALBUM:// 图片选择
                    List<String> photos = null;
                    if (data != null) {
                        photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                        // When RESET_PHOTOS is true the returned list replaces the current one;
                        // otherwise the returned photos are appended.
                        boolean reset = data.getBooleanExtra("RESET_PHOTOS", false);

                        if (reset) {
                            //重置照片列表
                            selectedPhotos.clear();
                        }
                    }

                    if (photos != null) {
                        selectedPhotos.addAll(photos);
                    }
                    // A new adapter is set so the grid rebuilds with the updated list and add
                    // tile.
                    mGridView.setAdapter(new GridAdapter(ActiveCommentAddActivity.this));
                    imageLimitText.setText(selectedPhotos.size()+"/9");
                    break;
            }
        }
    }
}
