/*
 * Compound view that shows one enrolled person's name, contact and optional ID number, and slides
 * in from the top when it is created. The ActiveEnrollInfo overloads keep the record so that
 * getEnrollInfo and getMap can return it later; the BearEnrollInfo overload only fills the text.
 */
package com.lordara.lordara.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.model.ActiveEnrollInfo;
import com.lordara.lordara.model.BearEnrollInfo;

import java.util.HashMap;
import java.util.Map;

public class ActiveUserView extends LinearLayout {

    private ActiveEnrollInfo info;
    TextView realnameText, phoneText, idcardText;
    View userView;
    private EnrollViewRemoveListener removeListener;

    public interface EnrollViewRemoveListener {
        void onEnrollViewRemove();
    }

    public void setOnEnrollViewRemoveListener(EnrollViewRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setClickListener(OnClickListener clickListener) {
    }

    public ActiveUserView(Context context) {
        super(context);
        initView(context);
    }

    public ActiveUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates into this layout, so the child views are found here and exist before initData
        // is called.
        LayoutInflater.from(context).inflate(R.layout.active_user_view, this);
        userView = findViewById(R.id.anim_layout);
        phoneText = (TextView) findViewById(R.id.phone_text);
        realnameText = (TextView) findViewById(R.id.realname_text);
        idcardText = (TextView) findViewById(R.id.idcard_text);
        // The animation starts at construction, so every new instance animates as it is added.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.in_from_top);
        userView.startAnimation(animation);
    }

    public void initData(ActiveEnrollInfo info) {
        this.info = info;
        realnameText.setText("姓        名：" + info.acern);
        phoneText.setText("联系方式：" + info.acec);
        if (!TextUtils.isEmpty(info.aceuin)) {
            idcardText.setText("身份证：" + info.aceuin);
        } else {
            // An empty or null ID number hides the row instead of showing a bare label.
            idcardText.setVisibility(View.GONE);
        }
    }
    /**
     * Does not set info, so getMap and getEnrollInfo still see any earlier ActiveEnrollInfo.
     */
    public void initData(BearEnrollInfo info) {
        realnameText.setText("姓        名：" + info.name);
        phoneText.setText("联系方式：" + info.phone);
        idcardText.setText("身份证号："+info.idcn);
    }

    public void initLove(ActiveEnrollInfo info) {
        this.info = info;
        realnameText.setText("联系人姓名：" + info.acern);
        phoneText.setText("联系方式：" + info.acec);
        // Contact-only variant: the name label reads as the contact person's name, and the ID row
        // is always hidden.
        idcardText.setVisibility(View.GONE);
    }

    /**
     * Needs a prior initData(ActiveEnrollInfo) or initLove call, because info is dereferenced
     * directly. The name is stored under both the "acen" and the "acern" keys.
     */
    public Map<String, Object> getMap() {

        Map<String, Object> map = new HashMap<>();
        map.put("acen", info.acern);
        map.put("acern", info.acern);
        map.put("acec", info.acec);
        map.put("aceg", info.aceg);
        map.put("aceuin", info.aceuin);
        map.put("is_child", info.is_child);
        return map;
    }

    public ActiveEnrollInfo getEnrollInfo() {
        return info;
    }
}
