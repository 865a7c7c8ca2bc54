/*
 * Category entry pairing a category name with its id, where identity depends on the id alone.
 */
package com.lordara.lordara.bean;

import android.text.TextUtils;

/**
 * 游纪类别信息
 */
public class YoujiCategoryInfo {

	private String category;//类型
	private String id;//类型id

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Only id is compared, through TextUtils.equals, so entries with the same id but different
	 * category names are equal, and two null ids also count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		YoujiCategoryInfo that = (YoujiCategoryInfo) o;

		return TextUtils.equals(id, that.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "YoujiCategoryInfo{" +
				"category='" + category + '\'' +
				", id='" + id + '\'' +
				'}';
	}
}
