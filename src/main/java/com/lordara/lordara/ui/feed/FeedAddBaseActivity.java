package com.lordara.lordara.ui.feed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lordara.libs.dialog.DialogCallBack;
import com.lordara.libs.dialog.DialogImpl;
import com.lordara.libs.flowlayout.FlowLayout;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.ACacheUtil;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.LabelInfo;
import com.lordara.lordara.ui.base.BaseBackTextActivity;
import com.lordara.lordara.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Base of a feed composer of type fty: the story text, the feed labels (lsa) picked through
 * FeedLabelSearchActivity with the location, equipment and other buttons, and the draft dialog
 * on leaving. A subclass sets storyEdit, tagLayout and the three buttons in initView after
 * super.initView(), and builds the feed in getPublishFeed.
 */
public abstract class FeedAddBaseActivity extends BaseBackTextActivity {
    protected int fty;
    protected EditText storyEdit;
    protected Button locationButton, equipButton, otherButton;
    protected FlowLayout tagLayout;
    protected List<LabelInfo> lsa;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    public void initView() {
        initBackView();
    }

    /**
     * Back goes through doFinish; each label button opens the search for its type (2 location,
     * 1 equipment, 0 other), whose choice comes back as AppBusEvent.AddLabel.
     */
    public void initListener() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFinish();
            }
        });
        setLabelButton(locationButton, LabelInfo.TYPE_LOCATION);
        setLabelButton(equipButton, LabelInfo.TYPE_EQUIP);
        setLabelButton(otherButton, LabelInfo.TYPE_OTHER);
    }

    private void setLabelButton(View button, final int lty) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedAddBaseActivity.this, FeedLabelSearchActivity.class);
                intent.putExtra("lty", lty);
                startActivity(intent);
            }
        });
    }

    /**
     * An empty lbt is the search's cancel and adds nothing.
     */
    public void onEventMainThread(AppBusEvent.AddLabel event) {
        if (TextUtils.isEmpty(event.lbt)) {
            return;
        }
        LabelInfo labelInfo = new LabelInfo();
        labelInfo.lbt = event.lbt;
        labelInfo.lbi = event.lbi;
        labelInfo.lty = event.lty;
        if (lsa == null) {
            lsa = new ArrayList<LabelInfo>();
        }
        lsa.add(labelInfo);
        initLabels();
    }

    /**
     * Shows lsa in tagLayout; tapping a label removes it.
     */
    protected void initLabels() {
        tagLayout.removeAllViews();
        if (lsa == null || lsa.isEmpty()) {
            tagLayout.setVisibility(View.GONE);
            return;
        }
        tagLayout.setVisibility(View.VISIBLE);
        int media = AppUtils.getMediaHeight();
        for (final LabelInfo labelInfo : lsa) {
            TextView textView = new TextView(this);
            textView.setSingleLine();
            textView.setTextSize(12);
            textView.setPadding(media, media / 2, media, media / 2);
            textView.setText(labelInfo.lbt != null ? labelInfo.lbt : labelInfo.lbs);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lsa.remove(labelInfo);
                    initLabels();
                }
            });
            tagLayout.addView(textView);
        }
    }

    protected abstract Feed getPublishFeed();

    public void doFinish() {
        showExitDialog();
        closeInput();
    }

    /**
     * Item 0 of R.array.draft_items saves the feed as the draft of its type, item 1 deletes that
     * draft; both close the screen.
     */
    protected void showExitDialog() {
        DialogImpl.getInstance().showItemDialog(this, null,
                getResources().getStringArray(R.array.draft_items),
                new DialogCallBack() {
                    @Override
                    public void onClick(int what) {
                        switch (what) {
                            case 0:
                                ACacheUtil.getInstance().saveFeedDraft(getPublishFeed());
                                finish();
                                break;
                            case 1:
                                ACacheUtil.getInstance().delFeedDraft(fty);
                                finish();
                                break;
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
