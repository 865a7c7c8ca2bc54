/*
 * Lets the user request a refund for the order passed in the launching intent. The user picks a
 * reason from cached setting data, edits the amount and a note, and attaches photos through a
 * grid. Submitting runs the checks, then a confirmation dialog, then commit. commit uploads each
 * local photo through an upload token and the Qiniu UploadManager, and writes the returned URL
 * back into selectedPhotos. Once every started upload has reported success, or when none were
 * started, refundOrder posts the form. The shared counters and the isCancelled flag tie the
 * asynchronous upload callbacks to that single final post.
 */
package com.lordara.lordara.ui.active;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.net.Response;
import com.lordara.libs.photopicker.PhotoPagerActivity;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SettingDataUtil;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.http.UploadTokenGetHelper;
import com.lordara.lordara.listener.UploadTokenGetListener;
import com.lordara.lordara.model.Order;
import com.lordara.lordara.model.SettingData;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.ui.base.UserEditActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.StringUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class OrderRefundActivity extends BaseBackImageActivity {

    private TextView desText;
    private TextView reasonTetxt;
    private Order order;
    private EditText priceEdit;
    /**
     * Starts at 1, but initView replaces it with the id of the first refund reason before the user
     * can act.
     */
    private int reason = 1;
    private TextView greenButton;
    private TextView imageLimitText;

    private GridAdapter mAdapter;
    private GridView mGridView;
    /**
     * One fifth of the screen width, used both as the square size of each grid cell and to size
     * the grid itself.
     */
    int photoWidth;
    /**
     * Holds local file paths or http URLs; commit replaces each uploaded local path in place with
     * its URL, keeping list order.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<String>();
    /**
     * Written only after validation passes, because refundOrder reads it later from an
     * asynchronous callback.
     */
    private float price;
    private String des;
    private int position;
    List<SettingData> refundReasonList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView reads order.price and getParams reads order.id, so the launching intent must
        // carry a parcelable "order" extra.
        order = getIntent().getParcelableExtra("order");
        position = getIntent().getIntExtra("position", -1);
        setContentView(R.layout.activity_order_refund);

        initView();
        initListener();
    }

    private void initView() {
        this.initBackView();
        rightButton.setVisibility(View.GONE);
        titleText.setText("申请退款");

        priceEdit = (EditText) findViewById(R.id.price_edit);
        reasonTetxt = (TextView) findViewById(R.id.reason_text);
        desText = (TextView) findViewById(R.id.des_text);
        mGridView = (GridView) findViewById(R.id.grid_view);
        greenButton = (TextView) findViewById(R.id.green_button);
        imageLimitText = (TextView) findViewById(R.id.image_limit_text);

        // Overwritten just below by the name of the first cached refund reason.
        reasonTetxt.setText("买错了");

        // The next lines call get(0), so this list must hold at least one entry or initView throws
        // IndexOutOfBoundsException.
        refundReasonList = SettingDataUtil.getInstance(this).getRefundReasonList();

        reasonTetxt.setText(refundReasonList.get(0).name);
        reason = refundReasonList.get(0).id;
        // The amount is prefilled with the full paid price, which is also the upper bound checked
        // on submit.
        priceEdit.setText("" + order.price);

        // Example: a 1080-pixel-wide screen gives 216-pixel cells, and the grid width becomes 648
        // plus twice AppUtils.getLardgeHeight(), so three cells fit per row.
        photoWidth = AppUtils.getScreenWidth() / 5;
        mGridView.getLayoutParams().width = photoWidth * 3 + AppUtils.getLardgeHeight() * 2;
        // A transparent selector suppresses the default press highlight on grid cells.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mAdapter = new GridAdapter(this);
        mGridView.setAdapter(mAdapter);
    }

    @Override
    protected View getLoadingTargetView() {
        return findViewById(R.id.root_layout);
    }

    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.des_text:
                    // The edit screen gets the current note, and its reply returns under
                    // CODE_EDIT, where onActivityResult writes the "value" extra back into
                    // desText.
                    Intent intent = new Intent(OrderRefundActivity.this, UserEditActivity.class);
                    intent.putExtra("field", "des");
                    intent.putExtra("title", "退款备注");
                    intent.putExtra("value", desText.getText().toString());
                    startActivityForResult(intent, Constants.CODE_EDIT);
                    break;
                case R.id.reason_text:
                    // Names are copied in list order, so the index the dialog reports matches a
                    // position in refundReasonList.
                    final String[] reasons = new String[refundReasonList.size()];
                    for (int i = 0; i < refundReasonList.size(); i++) {
                        reasons[i] = refundReasonList.get(i).name;
                    }
                    DialogImpl.getInstance().showItemDialog(OrderRefundActivity.this, null, reasons, new DialogCallBack() {
                        @Override
                        public void onClick(int what) {
                            reasonTetxt.setText(reasons[what]);
                            // Stores the tapped index plus one, so the first item gives 1 and the
                            // third gives 3.
                            reason = what + 1;
                        }
                    });
                    break;
                case R.id.green_button:
                    des = desText.getText().toString();
                    String priceString=priceEdit.getText().toString();
                    // This local shadows the price field; the field is assigned only once every
                    // check below passes.
                    float price=0;
                    try {
                        // Text that does not parse shows the amount prompt and nothing is posted.
                        price=Float.valueOf(priceString);
                    } catch (NumberFormatException e) {
                        AppUtils.showMsgCenter(OrderRefundActivity.this, "请输入退款金额");
                        return;
                    }
                    // Checks run in order: reason, empty amount, amount above the paid price, then
                    // empty note. The first failure shows a message, and nothing is submitted.
                    if (reason <= 0) {
                        AppUtils.showMsgCenter(OrderRefundActivity.this, "请选择不退款原因");
                    }else if(TextUtils.isEmpty(priceString)){
                        AppUtils.showMsgCenter(OrderRefundActivity.this, "请输入退款金额");
                    }else if(price>order.price){
                        AppUtils.showMsgCenter(OrderRefundActivity.this, "退款金额不能大于支付金额");
                    } else if (TextUtils.isEmpty(des)) {
                        AppUtils.showMsgCenter(OrderRefundActivity.this, "请填写退款备注");
                    } else {
                        // Copies the checked value into the field so getParams sends it after the
                        // asynchronous uploads.
                        OrderRefundActivity.this.price = price;
                        showApproveDialog();
                    }
                    break;

                default:
                    break;
                }
            }
        };
        greenButton.setOnClickListener(myClickListener);
        reasonTetxt.setOnClickListener(myClickListener);
        desText.setOnClickListener(myClickListener);
        // Touching the background hides the keyboard; returning false lets the touch continue to
        // other handlers.
        findViewById(R.id.root_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeInput();
                return false;
            }
        });

    }

    /**
     * Submits only when the dialog reports BUTTON_POSITIVE; any other button does nothing.
     */
    protected void showApproveDialog() {
        String text = "确定申请退款";

        DialogImpl.getInstance().showDialog(OrderRefundActivity.this, null, text, new DialogCallBack() {
            @Override
            public void onClick(int what) {
                switch (what) {
                case DialogInterface.BUTTON_POSITIVE:
                    commit();
                    break;
                }
            }
        });
    }

    /**
     * uploadLength counts uploads started by the current commit, and haveUploadLength counts those
     * that succeeded. isCancelled is polled by the Qiniu cancellation signal of every in-flight
     * upload.
     */
    int uploadLength;
    int haveUploadLength;
    boolean isCancelled = false;

    private void commit() {
        // Counters and the cancel flag are reset on each submission, so a retry after a failed
        // upload starts fresh.
        uploadLength = 0;
        haveUploadLength = 0;
        isCancelled = false;
        showProgressDialog("提交中...");
        for (int i = 0; i < selectedPhotos.size(); i++) {
            String path = selectedPhotos.get(i);
            // Empty entries and http URLs are skipped. A retry therefore re-uploads only the paths
            // that did not already succeed, since doSuccess replaced those with URLs.
            if ( !TextUtils.isEmpty(path) && !path.startsWith("http")) {
                File uploadFile = new File(path);
                uploadFile(uploadFile, i);
            }
        }
        // uploadFile increments uploadLength for each file it starts, so zero here means there is
        // nothing to upload and the form is posted at once.
        if(uploadLength==0){
            refundOrder();
        }
    }

    /**
     * position is the index in selectedPhotos that receives the URL once this file succeeds.
     */
    private void uploadFile(final File uploadFile, final int position) {
        new UploadTokenGetHelper(this).getUploadToken(uploadFile, loginUser.tk, new UploadTokenGetListener() {

            @Override
            public void onGetToken(String token, String fn,
                    final String url, int n) {
                // A null token sets the shared flag, which the cancellation signal then reports
                // for every upload still running.
                if (token == null) {
                    isCancelled = true;
                }

                // When n is 1, the returned url is recorded directly and UploadManager is not
                // called.
                if (n == 1) {
                    doSuccess(url);
                } else {
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(uploadFile, fn, token,
                            new UpCompletionHandler() {

                                @Override
                                public void complete(String key,
                                        ResponseInfo info, JSONObject res) {
                                    // Only status 200 counts as success. On any other status, the
                                    // progress dialog closes and the cancel flag is set. Because
                                    // haveUploadLength cannot then reach uploadLength, refundOrder
                                    // is not called for this attempt.
                                    if (info.statusCode == 200) {
                                        doSuccess(url);
                                    } else {
                                        dismissProgressDialog();
                                        AppUtils.showMsgCenter(
                                                OrderRefundActivity.this, "图片上传失败");
                                        isCancelled = true;
                                    }

                                }
                            }, new UploadOptions(null, null, false, null,
                                    new UpCancellationSignal() {
                                        // Qiniu polls this during the transfer, so setting
                                        // isCancelled from any callback stops the remaining
                                        // uploads.
                                        public boolean isCancelled() {
                                            return isCancelled;
                                        }
                                    }));
                }
            }

            // Replacing the path at the same index keeps photo order for pic_urls and marks the
            // entry as uploaded for later retries.
            private void doSuccess(String url) {
                selectedPhotos.set(position, url);
                plusLenghth();
            }
        });
        uploadLength++;
    }

    /**
     * Synchronized so that concurrent completions increment and compare one at a time. Example:
     * with three uploads, the third success makes 3 equal 3 and triggers the single post.
     */
    private synchronized void plusLenghth() {
        haveUploadLength++;
        if (uploadLength == haveUploadLength) {
            refundOrder();
        }
    }

    private void refundOrder() {
        // The progress dialog closes on either outcome. On success the activity returns RESULT_OK
        // and finishes; otherwise the server's message is shown and the user can submit again.
        new HttpHelper(this).post(
                Request.getRequset("/order/order_refund"), new AbstractHttpListener() {

                    @Override
                    public void doInUI(final Request request,
                            final Response response) {
                        dismissProgressDialog();
                        if (response.getSuccess() == Constants.STATUS_SUCCESS) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            AppUtils.showMsgCenter(OrderRefundActivity.this,
                                    response.getMsg());
                        }
                    }

                    @Override
                    public TreeMap<String, Object> getParams(Request request) {
                        // pic_urls joins every entry with commas, so after a full successful
                        // upload it lists the photo URLs in grid order.
                        TreeMap<String, Object> params = new TreeMap<String, Object>();
                        params.put("tk", loginUser.tk);
                        params.put("price", price);
                        params.put("order_id", order.id);
                        params.put("reason", reason);
                        params.put("description", des);
                        params.put("pic_urls",
                                StringUtils.listToString(selectedPhotos, ","));
                        return params;
                    }
                });
    }

    /**
     * The preview is started under CODE_ALBUM, so whatever list the pager returns is handled the
     * same way as a picker result.
     */
    public void previewPhoto(Intent intent) {
        startActivityForResult(intent, Constants.CODE_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results leave the note and photos unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case Constants.CODE_EDIT:
                if (data != null) {
                    desText.setText(data.getStringExtra("value"));
                }
                break;
            case Constants.CODE_ALBUM:
                List<String> photos = null;
                if (data != null) {
                    photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    // With RESET_PHOTOS set, the returned list replaces the current photos;
                    // without it, the returned photos are appended.
                    if (data.getBooleanExtra("RESET_PHOTOS", false)) {
                        selectedPhotos.clear();
                    }
                }
                if (photos != null) {
                    selectedPhotos.addAll(photos);

                }
                // A fresh adapter rebuilds every cell from the updated list, and the counter text
                // shows the new photo total over 9.
                mGridView.setAdapter(new GridAdapter(this));
                imageLimitText.setText(selectedPhotos.size() + "/9");
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Example: with 4 photos and a limit above 4, the count is 5, and the last cell
            // becomes the add button.
            int size=selectedPhotos.size();
            if(size<Constants.MAX_PIC_SIZE){
                size++;
            }
            return size;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views reuse their holder; only new views are inflated and get the square
            // photoWidth layout.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_image, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(photoWidth, photoWidth);
                holder.image.setLayoutParams(al);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Matches the extra cell added in getCount, so the add button appears only in the
            // trailing slot while below the limit.
            if (position == getCount() - 1 && selectedPhotos.size() < Constants.MAX_PIC_SIZE) {
                holder.image.setImageResource(R.drawable.photo_add_btn);
                holder.image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        PhotoPickerIntent intent = new PhotoPickerIntent(OrderRefundActivity.this);
                        intent.setPhotoCount(Constants.MAX_PIC_SIZE);
                        // Passing the current count lets the picker limit new choices so the total
                        // stays within MAX_PIC_SIZE.
                        intent.setHadPhotoCount(selectedPhotos.size());
                        startActivityForResult(intent, Constants.CODE_ALBUM);
                    }
                });
            } else {
                String photoPath = selectedPhotos.get(position);
                // Strings starting with "http" load as remote URIs; anything else is treated as a
                // local file path.
                Uri uri = photoPath.startsWith("http") ? Uri.parse(photoPath) : Uri.fromFile(new File(photoPath));
                Glide.with(OrderRefundActivity.this)
                        .load(uri)
                        .centerCrop()
                        .thumbnail(0.1f)
                        .placeholder(R.drawable.ic_photo_black_48dp)
                        .error(R.drawable.ic_broken_image_black_48dp)
                        .into(holder.image);
                holder.image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(OrderRefundActivity.this, PhotoPagerActivity.class);
                        // The pager opens at the tapped index with the full photo list.
                        intent.putExtra("current_item", position);
                        intent.putExtra("photos", selectedPhotos);
                        previewPhoto(intent);
                    }
                });
            }
            return convertView;
        }

        /**
         * Returns an empty string for null input and null for any other input; the loop reads
         * characters without keeping them.
         */
        public String getString(String s) {
            String path = null;
            if (s == null) {
                path = "";
            } else {
                for (int i = s.length() - 1; i > 0; i--) {
                    s.charAt(i);
                }
            }
            return path;
        }

        /**
         * Caches the cell's ImageView in the view's tag so recycled cells skip findViewById.
         */
        public class ViewHolder {
            public ImageView image;
        }
    }
}
