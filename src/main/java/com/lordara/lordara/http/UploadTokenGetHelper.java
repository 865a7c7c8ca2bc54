/*
 * Asks the app server's /file/uptoken path for upload credentials for one file and reports them to
 * an UploadTokenGetListener. The request is a POST through HttpHelper whose parameters carry the
 * caller's token, a fixed dir, a file extension and the file's MD5. The response fields tk, fn,
 * url and n are passed to the listener.
 */
package com.lordara.lordara.http;

import android.app.Activity;
import android.text.TextUtils;

import com.lordara.libs.net.JSONUtil;
import com.lordara.libs.net.Response;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.listener.UploadTokenGetListener;

import java.io.File;
import java.util.TreeMap;

/**
 * @function 上传TOKEN获取
 */
public class UploadTokenGetHelper {
    private static UploadTokenGetHelper helper;
    private Activity context;

    public UploadTokenGetHelper(Activity context) {
        super();
        this.context = context;
    }

    public void getUploadToken(final File file, final String tk, final UploadTokenGetListener listener) {

        // Passes a null type, which getParams turns into ".png".
        getUploadToken(file,tk,null, listener);

    }

    /**
     * @param ft  文件类型, 为video时使用.mp4, 为空时使用.png
     * @param listener
     */

    public void getUploadToken(final File file, final String tk, final String ft, final UploadTokenGetListener listener)
    {

        new HttpHelper(context).post(Request.getRequset("/file/uptoken"), new AbstractHttpListener() {

            @Override
            public void doInUI(Request request, Response response) {
                // Any status at or above STATUS_SUCCESS counts as success. Otherwise a non-null
                // listener receives nulls and an n of 0.
                if (response.getSuccess() >= Constants.STATUS_SUCCESS) {
                    // token获取成功
                    String t = JSONUtil.getString(response.jSON(), "tk");
                    String fn = JSONUtil.getString(response.jSON(), "fn");
                    String url = JSONUtil.getString(response.jSON(), "url");
                    int n = JSONUtil.getInt(response.jSON(), "n");
                    if (listener != null) {
                        listener.onGetToken(t, fn,url, n);
                    }
                } else {
                    // token获取失败
                    if (listener != null) {
                        listener.onGetToken(null, null,null, 0);
                    }
                }
            }

            @Override
            public TreeMap<String, Object> getParams(Request request) {
                TreeMap<String, Object> params = new TreeMap<String, Object>();
                if (!TextUtils.isEmpty(tk)) {
                    params.put("tk", tk);
                }
                params.put("dir", "outingman");
            // An ft of "video" becomes ".mp4", a null ft becomes ".png", and any other value is
            // sent unchanged.
            if (ft!=null){
                if (TextUtils.equals(ft,"video")){
                    params.put("ft",".mp4");
                }else {
                    params.put("ft", ft);
                }
            }else {
                params.put("ft", ".png");
            }

                // The MD5 is computed each time HttpHelper asks for parameters, including on a
                // resend after a token refresh.
                params.put("md5", FileUtil.getFileMD5(file));
                return params;
            }
        });


    }


}
