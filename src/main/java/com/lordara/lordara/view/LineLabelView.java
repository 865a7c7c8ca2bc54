/*
 * Builds a removable text tag with a separator image by inflating line_label_view into itself and
 * looking up its text, delete and separator images. Callers set or read the text and choose the
 * separator's visibility. After setParentView, a click on the delete image removes this view from
 * that parent and then calls the remove listener if one is set.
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

public class LineLabelView extends RelativeLayout
{
    TextView labelText;
    ImageView delButton;

    ImageView separateView;

    /**
     * Checked for null inside the click handler, so setting it is optional and may happen before
     * or after setParentView.
     */
    private ViewRemoveListener removeListener;

    public void setOnViewRemoveListener(ViewRemoveListener removeListener)
    {
        this.removeListener = removeListener;
    }

    public LineLabelView(Context context)
    {
        super(context);
        initView(context);
    }

    public LineLabelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    /**
     * The layout's children are attached to this view, so the three lookups below search them.
     */
    private void initView(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.line_label_view, this);

        labelText = (TextView) findViewById(R.id.label_text);
        delButton = (ImageView) findViewById(R.id.del_button);
        separateView = (ImageView) findViewById(R.id.separate_view);
    }

    public void setClickListener(OnClickListener listener)
    {

    }

    /**
     * Makes the delete image visible and binds it to the given parent, which is kept by the
     * handler and used later to remove this view before notifying.
     */
    public void setParentView(final ViewGroup parentView)
    {
        delButton.setVisibility(VISIBLE);
        delButton.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                parentView.removeView(LineLabelView.this);
                if (removeListener != null)
                {
                    removeListener.onViewRemove();
                }
            }
        });
    }

    /**
     * Expects one of the View visibility constants (VISIBLE, INVISIBLE or GONE), passed straight
     * to the separator image.
     */
    public void setSeparateViewVisible(int visible)
    {
        separateView.setVisibility(visible);
    }

    public void setLabelText(String label)
    {
        labelText.setText(label);
    }

    public String getLabelText()
    {
        // The TextView returns a CharSequence, so it is converted to a plain String here.
        return labelText.getText().toString();
    }
}
