package com.lordara.lordara.bean;

import android.content.Context;

import com.lordara.libs.util.FileUtil;

import java.io.IOException;
import java.io.Serializable;

public abstract class Travel implements Serializable {
    private static final long serialVersionUID = -4448867300469197363L;

    /**
     * Builds this entry's HTML. TextTravel returns null when its text is empty.
     */
    public abstract String createContentHtml(Context context);

    /** The HTML template of this kind of entry, an asset file with $…$ placeholders. */
    protected static String template(Context context, String asset) {
        try {
            return FileUtil.read(context.getAssets().open(asset));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
