package com.lordara.lordara.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows keywords as a cloud: centred rows of tags of varied size that fly in when shown.
 * Keywords are fed one by one, then go2Show builds the tags; rubKeywords empties the list for the
 * next feed. While the fly-in runs (duration ms) canChange is false. An optional add image sits
 * at the bottom right corner.
 */
public class KeywordsFlow extends FrameLayout {
	public static final int ANIMATION_IN = 1;
	public static final int ANIMATION_OUT = 2;
	private static final int[] TEXT_SIZES = {15, 18, 14, 16, 13};

	public interface KeywordsFlowItemClickListener {
		void onItemView(int position, View view);
	}

	private final List<String> keywords = new ArrayList<String>();
	private final List<TextView> keywordViews = new ArrayList<TextView>();
	private long duration = 800;
	private long animStartTime;
	private KeywordsFlowItemClickListener itemClickListener;
	private ImageView addTagImage;
	private int spacing;

	public KeywordsFlow(Context context) {
		this(context, null);
	}

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = (int) (8 * getResources().getDisplayMetrics().density);
		addTagImage = new ImageView(context);
		addTagImage.setImageResource(android.R.drawable.ic_input_add);
		addTagImage.setPadding(spacing, spacing, spacing, spacing);
		addTagImage.setVisibility(GONE);
		addView(addTagImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM));
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(KeywordsFlowItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setShowAddTagImage(boolean show) {
		addTagImage.setVisibility(show ? VISIBLE : GONE);
	}

	public void setShowAddTagImageOnClickListener(OnClickListener listener) {
		addTagImage.setOnClickListener(listener);
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public boolean feedKeyword(String keyword) {
		return keyword != null && keywords.add(keyword);
	}

	public void rubKeywords() {
		keywords.clear();
	}

	/** False while the last fly-in is still running. */
	public boolean canChange() {
		return System.currentTimeMillis() - animStartTime >= duration;
	}

	/**
	 * Replaces the shown tags by the fed keywords, flying them in (ANIMATION_IN grows them from
	 * nothing, ANIMATION_OUT shrinks them from twice their size). Returns true once shown.
	 */
	public boolean go2Show(int animType) {
		for (TextView view : keywordViews) {
			removeView(view);
		}
		keywordViews.clear();
		animStartTime = System.currentTimeMillis();
		for (int i = 0; i < keywords.size(); i++) {
			final int position = i;
			TextView textView = new TextView(getContext());
			textView.setText(keywords.get(i));
			textView.setTextColor(0xFFFFFFFF);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZES[i % TEXT_SIZES.length]);
			textView.setPadding(spacing, spacing / 2, spacing, spacing / 2);
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(0x40FFFFFF);
			bg.setCornerRadius(spacing * 2);
			textView.setBackgroundDrawable(bg);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemView(position, v);
					}
				}
			});
			addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			keywordViews.add(textView);
			float from = animType == ANIMATION_OUT ? 2f : 0f;
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(new ScaleAnimation(from, 1f, from, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			set.addAnimation(new AlphaAnimation(0f, 1f));
			set.setDuration(duration);
			textView.startAnimation(set);
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left, height = bottom - top;
		int maxWidth = width - 2 * spacing;
		// Splits the tags into rows that fit the width, then centres the rows as a block.
		List<int[]> rows = new ArrayList<int[]>();
		int start = 0, rowWidth = 0, rowHeight = 0, total = 0;
		for (int i = 0; i < keywordViews.size(); i++) {
			TextView view = keywordViews.get(i);
			int w = view.getMeasuredWidth() + spacing;
			if (i > start && rowWidth + w > maxWidth) {
				rows.add(new int[]{start, i, rowWidth - spacing, rowHeight});
				total += rowHeight + spacing;
				start = i;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += w;
			rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
		}
		if (start < keywordViews.size()) {
			rows.add(new int[]{start, keywordViews.size(), rowWidth - spacing, rowHeight});
			total += rowHeight;
		}
		int y = Math.max(0, (height - total) / 2);
		for (int[] row : rows) {
			int x = Math.max(spacing, (width - row[2]) / 2);
			for (int i = row[0]; i < row[1]; i++) {
				TextView view = keywordViews.get(i);
				int h = view.getMeasuredHeight();
				int offset = (row[3] - h) / 2;
				view.layout(x, y + offset, x + view.getMeasuredWidth(), y + offset + h);
				x += view.getMeasuredWidth() + spacing;
			}
			y += row[3] + spacing;
		}
	}
}
