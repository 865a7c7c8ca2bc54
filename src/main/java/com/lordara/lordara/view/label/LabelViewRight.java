/*
 * Right-facing tag: inflates R.layout.label_view_right into itself and binds the same fields
 * LabelView animates, so the base methods work once setData() has been called.
 */
package com.lordara.lordara.view.label;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordara.lordara.R;

public class LabelViewRight extends LabelView {

    public LabelViewRight(Context context) {
        this(context, null);
    }

    public LabelViewRight(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.label_view_right, this);

        textview = (TextView) findViewById(R.id.text);
        // An alpha of 178 out of 255 leaves the bubble background about 70% opaque.
        textview.getBackground().setAlpha(178);
        blackIcon1 = (ImageView) findViewById(R.id.blackIcon1);
        blackIcon2 = (ImageView) findViewById(R.id.blackIcon2);
        viewPointer = (ImageView) findViewById(R.id.brandIcon);
    }
}
