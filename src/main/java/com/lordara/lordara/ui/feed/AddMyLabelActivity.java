/*
 * Keeps the labels only as the children of a FlowLayout, which is filled from the comma-split
 * extra, grown by the add button and shrunk when a label removes itself. getLabels joins the
 * children's texts with "," for both the duplicate check and the result. refreshSeparators runs
 * after each add and each removal, so every label but the first shows its separator.
 */
package com.lordara.lordara.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.lordara.R;
import com.lordara.lordara.listener.ViewRemoveListener;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.MyLabelView;

/**
 * Edits the user's short labels, held as one string split by ",". The "label" extra is the
 * current value; done returns RESULT_OK with field "label" and the new value.
 */
public class AddMyLabelActivity extends BaseBackTextActivity {
    private FlowLayout labelLayout;
    private EditText labelEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmylabel);
        initBackView();
        titleText.setText("我的标签");
        rightButton.setText("完成");
        labelLayout = (FlowLayout) findViewById(R.id.label_layout);
        labelEdit = (EditText) findViewById(R.id.label_edit);
        String label = getIntent().getStringExtra("label");
        if (!TextUtils.isEmpty(label)) {
            // Blank pieces and surrounding spaces are dropped: "a, ,b" splits into "a", " ", "b"
            // and yields the labels a and b.
            for (String lbt : label.split(",")) {
                if (lbt.trim().length() > 0) {
                    addLabelView(lbt.trim());
                }
            }
        }
        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "," splits labels, so it cannot be part of one.
                String lbt = labelEdit.getText().toString().replace(",", "").replace("，", "").trim();
                // The full-width comma is stripped too, so input made only of commas and spaces
                // comes out empty and is refused here.
                if (lbt.length() == 0) {
                    AppUtils.showMsgCenter(AddMyLabelActivity.this, "请输入标签");
                } else if (("," + getLabels() + ",").contains("," + lbt + ",")) {
                    // Both sides are wrapped in commas so only whole labels match: with labels ab
                    // and c, input b looks for ",b," in ",ab,c," and is added, while input c is
                    // found and refused here.
                    AppUtils.showMsgCenter(AddMyLabelActivity.this, "标签已存在");
                } else {
                    addLabelView(lbt);
                    labelEdit.setText("");
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("field", "label");
                // The value is joined from the views at this moment, so labels removed on screen
                // are left out, and no labels gives the empty string.
                intent.putExtra("value", getLabels());
                setResult(RESULT_OK, intent);
                closeInput();
                finish();
            }
        });
    }

    private void addLabelView(String lbt) {
        MyLabelView labelView = new MyLabelView(this);
        labelView.setLabelText(lbt);
        labelView.setParentView(labelLayout);
        labelView.setOnViewRemoveListener(new ViewRemoveListener() {
            @Override
            public void onViewRemove() {
                refreshSeparators();
            }
        });
        labelLayout.addView(labelView);
        refreshSeparators();
    }

    /** The separator is hidden on the first label only. */
    private void refreshSeparators() {
        // With three labels the separators come out GONE, VISIBLE, VISIBLE.
        for (int i = 0; i < labelLayout.getChildCount(); i++) {
            ((MyLabelView) labelLayout.getChildAt(i)).setSeparateViewVisible(i == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private String getLabels() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labelLayout.getChildCount(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(((MyLabelView) labelLayout.getChildAt(i)).getLabelText());
        }
        return sb.toString();
    }
}
