/*
 * Builds a removable text tag by inflating label_del_view into itself, then looking up its text
 * and delete image. setLabelText and getLabelText read and write that text. Calling setParentView
 * shows the delete image and wires it to remove this view from the given parent and then notify
 * the optional remove listener.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.listener.ViewRemoveListener;

public class LabelDelView extends RelativeLayout
{
    TextView labelText;
    ImageView delButton;

    /**
     * Read only when the delete image is clicked, so it may be set before or after setParentView;
     * if null, removal still happens without notice.
     */
    private ViewRemoveListener removeListener;

    public void setOnViewRemoveListener(ViewRemoveListener removeListener)
    {
        this.removeListener = removeListener;
    }

    public LabelDelView(Context context)
    {
        super(context);
        initView(context);
    }

    public LabelDelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children to this view, which is why
     * the findViewById lookups below can find them.
     */
    private void initView(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.label_del_view, this);

        labelText = (TextView) findViewById(R.id.label_text);
        delButton = (ImageView) findViewById(R.id.del_button);
    }

    public void setClickListener(OnClickListener listener)
    {

    }

    /**
     * The parent is captured by the click handler, and removal runs before the listener, so the
     * listener is called after this view is already detached.
     */
    public void setParentView(final ViewGroup parentView)
    {
        delButton.setVisibility(VISIBLE);
        delButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                parentView.removeView(LabelDelView.this);
                if (removeListener != null)
                {
                    removeListener.onViewRemove();
                }
            }
        });
    }

    public void setLabelText(String label)
    {
        labelText.setText(label);
    }

    public String getLabelText()
    {
        return labelText.getText().toString();
    }
}
