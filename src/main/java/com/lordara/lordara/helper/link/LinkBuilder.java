/*
 * Copies a TextView's current text into a SpannableString and adds a ClickableSpan for each range
 * that each queued Link selects. It then puts the spanned text back and sets LinkMovementMethod so
 * taps reach the spans. addLinks only queues links; nothing changes on screen until build runs,
 * and build reads the text as it is at that moment. Each span passes the exact substring it covers
 * to its link's click listener and draws in the link's color with its underline setting.
 */
package com.lordara.lordara.helper.link;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Makes parts of a TextView's current text clickable. A link with an end past its start covers
 * exactly that range; otherwise it covers every occurrence of its text, or every match of its
 * pattern.
 */
public class LinkBuilder {

    private final TextView textView;
    /**
     * Applied in the order added, so for overlapping ranges the spans of later links are added
     * after those of earlier ones.
     */
    private final List<Link> links = new ArrayList<Link>();

    public LinkBuilder(TextView textView) {
        this.textView = textView;
    }

    public LinkBuilder addLinks(List<Link> links) {
        if (links != null) {
            this.links.addAll(links);
        }
        return this;
    }

    public void build() {
        CharSequence text = textView.getText();
        SpannableString spannable = new SpannableString(text);
        int length = text.length();
        for (Link link : links) {
            // An explicit range takes priority over text and pattern and is clipped to the text;
            // e.g. start 5 and end 50 on a 20-character text cover 5 to 20, and a start past the
            // end becomes an empty range that apply skips.
            if (link.getEnd() > link.getStart()) {
                apply(spannable, link, Math.min(link.getStart(), length), Math.min(link.getEnd(), length));
            } else if (link.getText() != null && link.getText().length() > 0) {
                int from = text.toString().indexOf(link.getText());
                while (from >= 0) {
                    apply(spannable, link, from, from + link.getText().length());
                    // The search resumes after the previous match, so matches never overlap: "aa"
                    // in "aaa" is linked only at 0.
                    from = text.toString().indexOf(link.getText(), from + link.getText().length());
                }
            } else if (link.getPattern() != null) {
                Matcher m = link.getPattern().matcher(text);
                while (m.find()) {
                    apply(spannable, link, m.start(), m.end());
                }
            }
        }
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void apply(SpannableString spannable, final Link link, final int start, final int end) {
        // Skips empty ranges, which clipping and zero-width pattern matches can produce.
        if (start >= end) {
            return;
        }
        // Captured once, so the listener receives the text actually matched, which differs per
        // match when a pattern is used.
        final String clicked = spannable.subSequence(start, end).toString();
        int color = link.getTextColor();
        // A TextView has a single highlight color, so each call overwrites it and the last link
        // applied sets the press color for all; e.g. alpha 0.2 gives (int) 51.
        textView.setHighlightColor(Color.argb((int) (255 * link.getHighlightAlpha()), Color.red(color),
                Color.green(color), Color.blue(color)));
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (link.getClickListener() != null) {
                    link.getClickListener().onClick(clicked);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(link.getTextColor());
                ds.setUnderlineText(link.isUnderlined());
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
