/*
 * Group is a Serializable group record. SECTION, ITEM and CLIENT are values for the type field,
 * which @NoColumn keeps out of storage, as it does sortLetters.
 */
package com.lordara.lordara.model;

import com.google.gson.annotations.Expose;
import com.lordara.libs.db.ann.NoColumn;

import java.io.Serializable;
import java.util.List;

public class Group implements Serializable {
	@Expose
	@NoColumn
	private static final long serialVersionUID = 1L;
	@Expose
	@NoColumn
	public static final int SECTION = 1;
	@Expose
	@NoColumn
	public static final int ITEM = 0;
	@Expose
	@NoColumn
	public static final int CLIENT = 2;
	public String iu;
	public long gi;
	@Expose
	@NoColumn
	public int type;
	public String gn;
	public String de;
	public int gt;// 默认 0非公开 1公开
	public long gct;
	public long gut;
	public int gcu;

	public int goi;
	public String gon;
	public String goiu;
	public String gbu;
	@Expose
	@NoColumn
	public String sortLetters;

	public int gmc;
	public int gnt;
	public List<String> gmia;

	/**
	 * Distinct instances are equal only when the other's gi is nonzero and matches, so two groups
	 * that both have gi 0 differ.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = true;
		if (this == o)
			return equal;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		Group other = (Group) o;
		if (other.gi == 0 || other.gi != gi) {
			equal = false;
		}
		return equal;
	}

	/**
	 * Folds the 64-bit gi into an int by xoring its halves, e.g. gi 0x100000002 gives 1 ^ 2 = 3.
	 */
	@Override
	public int hashCode() {
		return (int) (gi ^ (gi >>> 32));
	}
}
