/*
 * Checks user text for sensitive words through a remote HTTP service and reports through
 * WordCheckCallBack. Empty or null text passes at once without a request. Otherwise the listener
 * posts the token and the text, parses the data field in doInBackground, and then in doInUI either
 * toasts the flagged words and calls checkError or calls checkPass. The callback may be null, and
 * every call on it is guarded.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.lordara.libs.net.Response;
import com.lordara.lordara.bean.WordErrorBean;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.http.AbstractHttpListener;
import com.lordara.lordara.http.HttpHelper;
import com.lordara.lordara.http.Request;
import com.lordara.lordara.utils.AppUtils;

import java.util.TreeMap;

public class WordCheckHelper {

    public interface WordCheckCallBack {
        void checkError(WordErrorData wordErrorData);

        void checkPass();
    }

    public static void checkText(final Activity activity, final String content, final WordCheckCallBack wordCheckCallBack) {
        if (TextUtils.isEmpty(content)) {
            if (wordCheckCallBack != null) {
                wordCheckCallBack.checkPass();
            }
        } else {
            new HttpHelper(activity).post(Request.getRequset("http://www.hoapi.com/index.php/Home/Api/check"), new AbstractHttpListener() {
                // Carries the parsed result from doInBackground to doInUI; if it stays null,
                // doInUI treats the text as passing.
                private WordErrorData wordErrorData;

                @Override
                public String getUrl(Request request) {
                    return request.requestId;
                }

                @Override
                public void doInUI(Request request, Response response) {
                    // Example: flagged words a and b build 存在敏感词[a,b, and the substring drops the
                    // last comma before "]" is added, giving 存在敏感词[a,b]. The non-empty check
                    // guarantees there is a comma to drop.
                    if (wordErrorData != null && wordErrorData.getError() != null && !wordErrorData.getError().isEmpty()) {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append("存在敏感词[");
                        for (WordErrorBean wordErrorBean : wordErrorData.getError()) {
                            stringBuffer.append(wordErrorBean.getWord()).append(",");
                        }
                        String msg = stringBuffer.substring(0, stringBuffer.length() - 1) + "]";
                        AppUtils.showMsgCenter(activity, msg);
                        if (wordCheckCallBack != null) {
                            wordCheckCallBack.checkError(wordErrorData);
                        }
                    } else {
                        if (wordCheckCallBack != null) {
                            wordCheckCallBack.checkPass();
                        }
                    }
                }

                @Override
                public void doInBackground(Request request, Response response) {
                    super.doInBackground(request, response);
                    wordErrorData = response.modelFrom(WordErrorData.class, "data");
                }

                @Override
                public TreeMap<String, Object> getParams(Request request) {
                    TreeMap<String, Object> param = new TreeMap<>();
                    // str carries the text under check; the TreeMap keeps the parameter keys
                    // sorted.
                    param.put("token", "YOUR_WORD_CHECK_TOKEN");
                    param.put("str", content);
                    return param;
                }
            });
        }
    }
}
