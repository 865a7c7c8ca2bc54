package com.lordara.lordara.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.util.List;

/**
 * Joining lists for request parameters, and the coloured price text.
 */
public class StringUtils {

    /**
     * Joins the items with the separator, e.g. [a, b] and "," give "a,b"; "" for an empty or null
     * list.
     */
    public static String listToString(List<?> list, String separator) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            boolean first = true;
            for (Object item : list) {
                if (!first) {
                    sb.append(separator);
                }
                first = false;
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * The same join for a list of numbers.
     */
    public static String listToString2(List<Integer> list, String separator) {
        return listToString(list, separator);
    }

    /**
     * "￥" followed by the price, all in the colour; the sign in fontPreSize px, the number in
     * fontNumSize px.
     */
    public static SpannableString getPriceSpan(String price, int color, int fontPreSize, int fontNumSize) {
        String pre = "￥";
        SpannableString ss = new SpannableString(pre + price);
        ss.setSpan(new AbsoluteSizeSpan(fontPreSize), 0, pre.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(fontNumSize), pre.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
}
