/*
 * Builds the HTML for a plain-text travel-note entry by loading an asset template and putting the
 * entry's text into its $text$ placeholder.
 */
package com.lordara.lordara.bean;

import android.content.Context;
import android.text.TextUtils;

import com.lordara.libs.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

public class TextTravel extends Travel {
    private String text;
    @Override
    public String createContentHtml(Context context) {
        // Empty or null text returns null without reading the template.
        if(TextUtils.isEmpty(text)) return null;
        InputStream inputstream = null;
        try {
            inputstream = context.getAssets().open("youji_content_text.txt");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String youji_txt = FileUtil.read(inputstream);
        // Text is HTML-escaped before it fills $text$, so "a<b" goes in as "a&lt;b".
        String content = youji_txt.replace("$text$", TextUtils.htmlEncode(text));
        return content;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

}
