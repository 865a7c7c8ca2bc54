/*
 * Exposes Java methods to page JavaScript through Android's @JavascriptInterface bridge, turning
 * web calls into native actions. These actions open activities, pick photos, record knot videos,
 * start payments and return device or user values. Bridge calls arrive off the main thread, so
 * many methods post their work with runOnUiThread, while value-returning methods compute directly
 * and hand a string or number back to the page. JSON strings from the page are read with Gson,
 * org.json or JSONUtil. Some actions are reported to an optional WebViewInterfaceListener, and
 * several calls need the host Activity to be a KnotWebViewActivity.
 */
package com.lordara.lordara.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.lordara.R;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.WXShareHelper;
import com.lordara.lordara.helper.alipay.AlipayHelper;
import com.lordara.lordara.model.BearEnrollInfo;
import com.lordara.lordara.model.Youji;
import com.lordara.lordara.ui.bear.BearEnrollActivity;
import com.lordara.lordara.ui.bear.BearPayResultActivity;
import com.lordara.lordara.ui.knot.KnotWebViewActivity;
import com.lordara.lordara.ui.order.OrderAllListActivity;
import com.lordara.lordara.ui.photo.ImagePagerActivity;
import com.lordara.lordara.ui.user.LoginActivity;
import com.lordara.lordara.ui.video.MediaRecorderActivity;
import com.lordara.lordara.ui.youji.YoujiInfoActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.DensityUtil;
import com.lordara.lordara.utils.JsonBeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInterface {
    /**
     * Host activity, used as the Context and to start activities, set results, handle back and
     * finish.
     */
    private Activity mContext;
    /**
     * Null when built with the one-argument constructor; orderChange, showLogin and setShareConfig
     * then do nothing, and pay skips its listener notification.
     */
    private WebViewInterfaceListener listener;

    public WebViewInterface(Activity context) {
        mContext = context;
    }

    public WebViewInterface(Activity context, WebViewInterfaceListener listener) {
        mContext = context;
        this.listener = listener;
    }

    /**
     * 订单状态改变即将返回结果
     */
    @JavascriptInterface
    public void orderChange(final String order_id) {
        // Sets the host's result to RESULT_OK with result=1, which its caller receives once the
        // host finishes.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    Intent intent = new Intent();
                    intent.putExtra("result", 1);
                    mContext.setResult(Activity.RESULT_OK, intent);
                }
            }
        });
    }

    /**
     * 显示登录界面
     */
    @JavascriptInterface
    public void showLogin() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    Intent loginIntent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(loginIntent);
                    // Slides the login screen in from the bottom while the current screen fades
                    // out.
                    mContext.overridePendingTransition(R.anim.in_from_bottom, R.anim.alpha_out_exit);
                }
            }
        });
    }

    /**
     * 初始化分享
     *
     * @param jsonStr
     */
    @JavascriptInterface
    public void setShareConfig(final String jsonStr) {
        AppUtils.log(jsonStr);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("jsonStr", jsonStr);
                    // The raw JSON is forwarded unparsed under the jsonStr key, with the action
                    // name initShareConfig rather than this method's name.
                    listener.onJsCall("initShareConfig", param);
                }
            }
        });
    }

    @JavascriptInterface
    public void goToUrl(final String jsonStr) {
        AppUtils.log(jsonStr);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The string from the page is passed as the url extra exactly as received.
                Intent intent = new Intent(mContext, BearX5WebViewActivity.class);
                intent.putExtra("url", jsonStr);
                mContext.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void openYoujiDetail(final String jsonStr) {
        AppUtils.log(jsonStr);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Gson maps the page JSON onto a Youji, which is then put into the intent as the
                // youji extra.
                Youji youji = new Gson().fromJson(jsonStr, Youji.class);
                Intent intent = new Intent(mContext, YoujiInfoActivity.class);
                intent.putExtra("youji", youji);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * 返回上一界面
     */
    @JavascriptInterface
    public void back() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lets the host handle back exactly as if the back key were pressed.
                mContext.onBackPressed();
            }
        });
    }

    /**
     * 通知订单支付结果
     *
     * @return 1→已收到回调
     * 2→不处理该回调
     */
    @JavascriptInterface
    public String notifyPayReult(final String payResult) {
        // Only "1" and "2" trigger the jump to the order list; any other value, for example "0" or
        // null, returns "2" straight away.
        if (TextUtils.equals(payResult, "1") || TextUtils.equals(payResult, "2")) {
            try {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //关闭h5页面并打开订单列表
                        Intent intent = new Intent(mContext, OrderAllListActivity.class);
                        mContext.startActivity(intent);
                        mContext.finish();
                    }
                });
                // "1" is returned as soon as the task is posted, before the order list has
                // actually opened.
                return "1";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "2";
    }

    /**
     * 打开图片选择器选择一张图片
     */
    @JavascriptInterface
    public void uploadImg() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PhotoPickerIntent intent = new PhotoPickerIntent(mContext);
                    // Limits the pick to one photo; the result comes back through the host's
                    // onActivityResult under Constants.CODE_ALBUM.
                    intent.setPhotoCount(1);
                    mContext.startActivityForResult(intent, Constants.CODE_ALBUM);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @JavascriptInterface
    public String getChannel() {// 获取渠道号
        // Reads the UMENG_CHANNEL meta value through AppUtils and returns it to the page
        // unchanged.
        String channelValue = AppUtils.getMetaValue(mContext, "UMENG_CHANNEL");
        return channelValue;
    }

    @JavascriptInterface
    public String getApp() {// 获取app名称
        return "hwxq";
    }

    @JavascriptInterface
    public void openKnotVideo(final String jsonStr) {
        AppUtils.log(jsonStr);
        // Requires the host to be a KnotWebViewActivity, since the posted task casts mContext to
        // that type.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((KnotWebViewActivity) mContext).openKnotVideo(jsonStr);
            }
        });
    }


    @JavascriptInterface
    public void openKontNextView(final String jsonStr) {
        AppUtils.log(jsonStr);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Expects an object with viewHeight, currentKnotInfo and nextKnotInfo; the two
                // info values are forwarded to the host as strings.
                int viewHeight = JSONUtil.getInt(jsonObject, "viewHeight");
                String currentKnotInfoStr = JSONUtil.getString(jsonObject, "currentKnotInfo");
                String nextKnotInfoStr = JSONUtil.getString(jsonObject, "nextKnotInfo");
                ((KnotWebViewActivity) mContext).openKontNextView(viewHeight, currentKnotInfoStr, nextKnotInfoStr);
            }
        });
    }

    @JavascriptInterface
    public void pushKnotVideo(final String id) {
        AppUtils.log(id);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The knot id is stored on the host before MediaRecorderActivity is started for
                // CODE_SELECT_VIDEO; cast or launch failures are only logged.
                try {
                    ((KnotWebViewActivity) mContext).setKnotId(id);
                    Intent videoIntent = new Intent(mContext, MediaRecorderActivity.class);
                    mContext.startActivityForResult(videoIntent, Constants.CODE_SELECT_VIDEO);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @JavascriptInterface
    public void pushKnotInfo(final String currentKnotInfoStr) {
        AppUtils.log(currentKnotInfoStr);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cast failures are caught and logged, so a host that is not a KnotWebViewActivity
                // simply ignores the call.
                try {
                    ((KnotWebViewActivity) mContext).setKnotInfoStr(currentKnotInfoStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public String getLoginUser() {
        // Always reports status 1; user is whatever SharePrefUtil currently holds, and Gson
        // serializes both into one JSON object.
        Map<String, Object> data = new HashMap<>();
        data.put("user", SharePrefUtil.getInstance().getLoginUser());
        data.put("status", 1);
        return new Gson().toJson(data);
    }

    @JavascriptInterface
    public void openImage(final String jsonStr) {
        AppUtils.log(jsonStr);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects input such as {"index":1,"images":["a","b"]}, which opens the pager
                    // at position 1 of [a, b]. A missing key or bad JSON is logged and nothing
                    // opens.
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    int index = jsonObject.getInt("index");
                    ArrayList<String> arrayList = new ArrayList<String>();
                    JSONArray jsonArray = jsonObject.getJSONArray("images");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        arrayList.add(jsonArray.getString(i));
                    }
                    Intent intent = new Intent(mContext, ImagePagerActivity.class);
                    intent.putExtra("position", index);// 从第几个图片点击
                    intent.putStringArrayListExtra("imageList", arrayList);
                    mContext.startActivity(intent);
                    mContext.overridePendingTransition(R.anim.zoom_in_enter, R.anim.zoom_out_exit);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @JavascriptInterface
    public void bearEnroll(final String result) {
        AppUtils.log(result);
        // Runs directly on the calling bridge thread; a JSON error means no screen opens.
        try {
            JSONObject jo = new JSONObject(result);
            float price = JSONUtil.getFloat(jo, "price");
            String activity_id = JSONUtil.getString(jo, "activity_id");
            String issue = JSONUtil.getString(jo, "issue");

            List<BearEnrollInfo> members = JsonBeanUtil.listFrom(jo, BearEnrollInfo.class, "members");
            // Copied into an ArrayList because putParcelableArrayListExtra takes that type.
            ArrayList<BearEnrollInfo> membersArray = new ArrayList<BearEnrollInfo>();
            membersArray.addAll(members);

            Intent intent = new Intent(mContext, BearEnrollActivity.class);
            intent.putExtra("price", price);
            intent.putExtra("issue", issue);
            intent.putParcelableArrayListExtra("members", membersArray);
            intent.putExtra("activity_id", activity_id);
            // Started for result, so the outcome returns to the host under CODE_ORDER_PAY.
            mContext.startActivityForResult(intent, Constants.CODE_ORDER_PAY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public String pay(final String result) {
        AppUtils.log(result);
        try {
            JSONObject jo = new JSONObject(result);
            // pay_way picks the branch: "3" goes through WXShareHelper and "2" through
            // AlipayHelper. Any other value starts nothing yet still returns "1".
            String pay_way = JSONUtil.getString(jo, "pay_way");// 支付方式 2→支付宝
            // 3→微信
            if (pay_way.equals("3")) {
                // When the client is missing, the notice is posted to the UI thread and "2" tells
                // the page that no payment started.
                if (!WXShareHelper.getInstance().isWXAppInstalled()) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showMsgCenter(mContext, "您没有安装微信客户端");
                        }
                    });
                    return "2";
                }
                String prepayId = JSONUtil.getString(jo, "prepayid");
                String timeStamp = JSONUtil.getString(jo, "timestamp");
                String sign = JSONUtil.getString(jo, "sign");
                String partnerId = JSONUtil.getString(jo, "partnerid");
                String appId = JSONUtil.getString(jo, "appid");
                String nonceStr = JSONUtil.getString(jo, "noncestr");
                String packageValue = JSONUtil.getString(jo, "package");
                // The listener is told of the pay action, with the prepay id as orderId, before
                // the payment call is made.
                if (listener != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("orderId", prepayId);
                    listener.onJsCall("pay", data);
                }

                WXShareHelper.getInstance().pay(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign);

            } else if (pay_way.equals("2")) {

                String body = JSONUtil.getString(jo, "body");
                String private_key = JSONUtil.getString(jo, "private_key");
                String subject = JSONUtil.getString(jo, "subject");
                String seller = JSONUtil.getString(jo, "seller");
                String partner = JSONUtil.getString(jo, "partner");
                String notify_url = JSONUtil.getString(jo, "notify_url");
                String out_trade_no = JSONUtil.getString(jo, "out_trade_no");
                String order_price = JSONUtil.getString(jo, "order_price");
                String return_url = JSONUtil.getString(jo, "return_url");

                // In this branch orderId is out_trade_no.
                if (listener != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("orderId", out_trade_no);// 交易单号
                    listener.onJsCall("pay", data);
                }

                // An empty body falls back to out_trade_no; for example, body "" with out_trade_no
                // "A1" sends "A1".
                new AlipayHelper(mContext).setWebPay(true).startPay(
                        order_price,
                        partner,
                        private_key,
                        seller,
                        out_trade_no,
                        subject,
                        TextUtils.isEmpty(body) ? out_trade_no : body,
                        notify_url, return_url);
            }
        } catch (JSONException e1) {
            // Any JSON error returns "2"; both payment branches otherwise fall through to "1".
            e1.printStackTrace();
            return "2";
        }
        return "1";
    }

    @JavascriptInterface
    public void surveySuccess(final String result) {
        // The host finishes first. For any survey_type other than "1", the pay result screen then
        // opens with status 0, and a JSON error leaves only the finish.
        mContext.finish();
        try {
            JSONObject jo = new JSONObject(result);
            String survey_type = JSONUtil.getString(jo, "survey_type");
            if (!survey_type.equals("1")) {
                Intent intent = new Intent(mContext, BearPayResultActivity.class);
                intent.putExtra("status", 0);
                mContext.startActivity(intent);
            }
        } catch (JSONException e) {
        }
    }

    @JavascriptInterface
    public void showToast(final String msg) {
        AppUtils.showMsgCenter(mContext, msg);
    }

    @JavascriptInterface
    public float getWebViewHeight() {
        // Takes the screen height below the status bar minus 50 * density px (50 dip), then
        // converts it to dip. For example, at density 3 the subtraction is 150 px before
        // conversion.
        int height = DensityUtil.px2dip(mContext, AppUtils.getScreenHeightOutStatus(mContext) - 50
                * AppUtils.getDensity());
        return height;
    }

    @JavascriptInterface
    public int getWebViewWidth() {
        // Converts the full screen width from px to dip with DensityUtil.
        int width = DensityUtil.px2dip(mContext, AppUtils.getScreenWidth());
        return width;
    }

}
