/*
 * Shows one system message passed in as the Parcelable extra "message": its title, formatted send
 * time and HTML-rendered body. When app_process is "survey", the URL inside the body's last
 * full-width parentheses is cut out and replaced with a red clickable label. Tapping the label
 * opens BearX5WebViewActivity with that URL and sharing turned off.
 */
package com.lordara.lordara.ui.msg;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lordara.lordara.R;
import com.lordara.lordara.helper.link.Link;
import com.lordara.lordara.helper.link.LinkBuilder;
import com.lordara.lordara.model.SystemMessage;
import com.lordara.lordara.ui.base.BaseBackImageActivity;
import com.lordara.lordara.ui.home.BearX5WebViewActivity;
import com.lordara.lordara.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SystemNoticeDetailActivity extends BaseBackImageActivity {
    private TextView messageTitleText, messageTimeText, messageContentText;
    private SystemMessage message;
    private String surveyUrl;
    /**
     * This colour is applied to the label text; initView sets it before getClickableLinks uses it.
     */
    private int spanDefaultColor;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message must be present before initView runs, because initView reads its fields
        // straight away.
        message=getIntent().getParcelableExtra("message");
        setContentView(R.layout.activity_system_notice_detail);
        initView();
    }

    private void initView() {
        initBackView();
        rightButton.setVisibility(View.GONE);
        titleText.setText(message.title);

        messageTitleText = (TextView) findViewById(R.id.message_title_text);
        messageTimeText = (TextView) findViewById(R.id.message_time_text);
        messageContentText = (TextView) findViewById(R.id.message_content_text);
        messageTitleText.setText(message.title);
        messageTimeText.setText(TimeUtil.getShowTime(new Date(message.send_time)));
        spanDefaultColor=getResources().getColor(R.color.red);
        if(message.app_process.equals("survey")){
            // the survey url sits inside the last full-width parentheses and is replaced by a clickable label
            int startTag=message.message.lastIndexOf("（");
            int endTag=message.message.lastIndexOf("）");
            try{
                // If a bracket is missing or they are out of order, substring throws. The catch
                // then shows the message as it is.
                surveyUrl=message.message.substring(startTag+1,endTag);
                String actionString="提交信息";
                String newMessage=message.message.substring(0,startTag+1);
                newMessage+=actionString;
                if(endTag<message.message.length())
                    newMessage+=message.message.substring(endTag,message.message.length());
                CharSequence shownMessage=Html.fromHtml(newMessage);
                messageContentText.setText(shownMessage);
                // Link offsets count characters of the rendered text, so tags and entities
                // before the label do not shift the link.
                int linkStart=shownMessage.toString().lastIndexOf("（"+actionString)+1;
                new LinkBuilder(messageContentText).addLinks(getClickableLinks(linkStart, actionString)).build();
            }catch(Exception e){
                e.printStackTrace();
                messageContentText.setText(Html.fromHtml(message.message));
            }
        }else{
            messageContentText.setText(Html.fromHtml(message.message));
        }
    }
    /**
     * Builds a single link that covers the label, from start to start plus its length. For
     * example, with start 15 and a four-character label, end is 19.
     */
    private List<Link> getClickableLinks(int start,String actionString) {
        List<Link> links = new ArrayList<>();
        int end=start+actionString.length();
        Link link = new Link(actionString);
        link.setStart(start).setEnd(end).setTextColor(spanDefaultColor).setHighlightAlpha(0.4f);
        link.setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                Intent intent = new Intent(SystemNoticeDetailActivity.this, BearX5WebViewActivity.class);
                intent.putExtra("share",false);
                // surveyUrl is read at click time and holds the value extracted in initView.
                intent.putExtra("url",surveyUrl);
                startActivity(intent);
            }
        });
        links.add(link);
        return links;
    }
}
