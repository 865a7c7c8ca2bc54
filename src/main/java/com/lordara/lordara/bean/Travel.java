package com.lordara.lordara.bean;

import android.content.Context;

import java.io.Serializable;

public abstract class Travel implements Serializable {
    private static final long serialVersionUID = -4448867300469197363L;

    /**
     * Builds this entry's HTML. TextTravel returns null when its text is empty.
     */
    public abstract String createContentHtml(Context context);
}
