/*
 * Spells a long in simplified Chinese numerals. getText cuts the value into groups of four decimal
 * digits, lowest first, then writes the groups from the highest down. Each non-zero group is
 * spelled by section and followed by its group word, with 零 inserted where zeros separate groups.
 * The string overload parses first and falls back to the input.
 */
package com.lordara.libs.util;

/**
 * 数字转文字，如 21 -> 二十一，10001 -> 一万零一
 */
public class NumberText {

	public enum Lang {
		ChineseSimplified
	}

	private static final String[] DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
	private static final String[] UNITS = { "", "十", "百", "千" };
	private static final String[] SECTIONS = { "", "万", "亿", "万亿" };

	private static final NumberText CHINESE_SIMPLIFIED = new NumberText();

	/** Only simplified Chinese is spelled out. */
	public static NumberText getInstance(Lang lang) {
		return CHINESE_SIMPLIFIED;
	}

	/** A number given as text; text that is not a whole number comes back unchanged. */
	public String getText(String number) {
		try {
			// A null argument throws NullPointerException here, which is caught like a parse
			// error, so null comes back.
			return getText(Long.parseLong(number.trim()));
		} catch (RuntimeException e) {
			return number;
		}
	}

	public String getText(long number) {
		if (number == 0)
			return DIGITS[0];
		if (number < 0)
			return "负" + getText(-number);
		int[] sections = new int[SECTIONS.length];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = (int) (number % 10000);
			number /= 10000;
		}
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int i = sections.length - 1; i >= 0; i--) {
			if (sections[i] == 0) {
				zero = sb.length() > 0;
				continue;
			}
			// A 零 goes before a group only when a higher group was already written and either a
			// whole zero group came between or this group's thousands digit is zero; e.g. 10001
			// gives groups 1 and 1, so 一万 is followed by 零一.
			if (sb.length() > 0 && (zero || sections[i] < 1000))
				sb.append(DIGITS[0]);
			sb.append(section(sections[i])).append(SECTIONS[i]);
			zero = false;
		}
		// 10-19 are read 十, 十一 ... rather than 一十, 一十一
		return sb.indexOf("一十") == 0 ? sb.substring(1) : sb.toString();
	}

	private static String section(int value) {
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		// Walks the thousands digit down to the ones digit; e.g. 1005 writes 一千, marks zeros at
		// hundreds and tens, then writes 零五, while trailing zeros add nothing, so 1200 is 一千二百.
		for (int pos = 3, div = 1000; pos >= 0; pos--, div /= 10) {
			int d = value / div % 10;
			if (d == 0) {
				zero = sb.length() > 0;
			} else {
				if (zero)
					sb.append(DIGITS[0]);
				sb.append(DIGITS[d]).append(UNITS[pos]);
				zero = false;
			}
		}
		return sb.toString();
	}
}
