package com.lordara.lordara.helper.link;

import android.graphics.Color;

import java.util.regex.Pattern;

/**
 * A Link describes a portion of text, given either as plain text or as a regex pattern, together with
 * attributes such as color, underline, highlight alpha and click listeners.
 */
public class Link {

    /**
     * Used until setTextColor is called; the color is parsed once, when the class loads.
     */
    protected static final int DEFAULT_COLOR = Color.parseColor("#33B5E5");
    protected static final float DEFAULT_ALPHA = 0.2f;

    /**
     * start and end default to 0 and are never set by a constructor, only by their setters.
     */
    protected int start;
    protected int end;
    /**
     * text and pattern are exclusive: every constructor and setter that sets one makes the other
     * null.
     */
    protected String text;
    protected String prependedText;
    protected String appendedText;
    protected Pattern pattern;
    protected OnClickListener clickListener;
    protected OnLongClickListener longClickListener;

    protected int textColor = DEFAULT_COLOR;
    protected float highlightAlpha = DEFAULT_ALPHA;
    protected boolean underlined = false;

    /**
     * Create a new Link that should be applied to the given text.
     *
     * @param text The text to linkify.
     */
    public Link(String text) {
        this.text = text;
        this.pattern = null;
    }

    /**
     * Create a new Link that matches the given regex pattern.
     *
     * @param pattern The regex pattern to match.
     */
    public Link(Pattern pattern) {
        this.pattern = pattern;
        this.text = null;
    }

    /**
     * Copies all styling, both affix texts, both listeners and the text or pattern, but not start
     * or end, so the copy begins at 0 and 0. The listeners are the same objects, not copies.
     */
    public Link(Link link) {
        this.text = link.getText();
        this.prependedText = link.getPrependedText();
        this.appendedText = link.getAppendedText();
        this.pattern = link.getPattern();
        this.clickListener = link.getClickListener();
        this.longClickListener = link.getLongClickListener();
        this.textColor = link.getTextColor();
        this.highlightAlpha = link.getHighlightAlpha();
        this.underlined = link.isUnderlined();
    }

    /**
     * Set the starting point at which we should begin looking for the pattern in the text to linkify.
     *
     * @param start The pos to start searching from.
     * @return this (for chaining)
     */
    public Link setStart(int start) {
        this.start = start;
        return this;
    }

    /**
     * Set the ending point at which we should stop looking for the pattern in the text to linkify.
     *
     * @param end The pos to end searching at.
     * @return this (for chaining)
     */
    public Link setEnd(int end) {
        this.end = end;
        return this;
    }

    /**
     * Set the text that should be linkified. This clears any pattern set before.
     *
     * @param text The text that to be linkified.
     * @return this (for chaining)
     */
    public Link setText(String text) {
        // Clearing the pattern keeps the rule that at most one of text and pattern is set.
        this.text = text;
        this.pattern = null;
        return this;
    }

    public Link setPrependedText(String prependedText) {
    	this.prependedText = prependedText;
    	return this;
    }
    
    public Link setAppendedText(String appendedText) {
    	this.appendedText = appendedText;
    	return this;
    }
    
    /**
     * Set the pattern that should be matched. This clears any text set with {@link #setText(String)}.
     *
     * @param pattern The pattern to match.
     * @return this (for chaining)
     */
    public Link setPattern(Pattern pattern) {
        // Clearing the text keeps the rule that at most one of text and pattern is set.
        this.pattern = pattern;
        this.text = null;
        return this;
    }

    /**
     * Set the OnClickListener that should be called when the user clicks the piece of text that is linkified.
     *
     * @param onClickListener The click listener.
     * @return this (for chaining)
     */
    public Link setOnClickListener(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
        return this;
    }

    /**
     * Set the OnLongClickListener that should be called when the user long-clicks the piece of text that is
     * linkified.
     *
     * @param onLongClickListener The long-click listener
     * @return this (for chaining)
     */
    public Link setOnLongClickListener(OnLongClickListener onLongClickListener) {
        this.longClickListener = onLongClickListener;
        return this;
    }

    /**
     * Set the color that this Link should be. By default, it appears as #33B5E5.
     *
     * @param textColor The text color, as a hex int.
     * @return this (for chaining)
     */
    public Link setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * Set whether or not the text should appear underlined when this link appears.
     *
     * @param underlined Whether the text should be underlined.
     * @return this (for chaining)
     */
    public Link setUnderlined(boolean underlined) {
        this.underlined = underlined;
        return this;
    }

    /**
     * Set the alpha value of the link text when it is highlighted with a touch event.
     *
     * @param highlightAlpha The alpha opacity value as a float between 0 and 1.
     * @return this (for chaining)
     */
    public Link setHighlightAlpha(float highlightAlpha) {
        // Not range-checked here; callers must keep it between 0 and 1 themselves.
        this.highlightAlpha = highlightAlpha;
        return this;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }

    public String getPrependedText() {
        return prependedText;
    }

    public String getAppendedText() {
        return appendedText;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getHighlightAlpha() {
        return highlightAlpha;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    /**
     * @return The OnClickListener that will be called when the Link is clicked by the user.
     */
    public OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * @return The OnLongClickListener that will be called when the Link is long-clicked by the user.
     */
    public OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    /**
     * Implement this to perform an action when the text is clicked.
     */
    public interface OnClickListener {
        void onClick(String clickedText);
    }

    /**
     * Implement this to perform an action when the text is long-clicked.
     */
    public interface OnLongClickListener {

        /**
         * Called when a user long clicks on the linkified text.
         *
         * @param clickedText The text that was clicked.
         */
        void onLongClick(String clickedText);
    }

}
