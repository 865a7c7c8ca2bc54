/*
 * Carries a list of Youji items together with a count; youjiNum is set on its own and is not
 * computed from the list's size.
 */
package com.lordara.lordara.bean;

import com.lordara.lordara.model.Youji;

import java.util.List;

public class YoujiData {

	private List<Youji> youjiList;
	private int youjiNum;

	public List<Youji> getYoujiList() {
		return youjiList;
	}

	public void setYoujiList(List<Youji> youjiList) {
		this.youjiList = youjiList;
	}

	public int getYoujiNum() {
		return youjiNum;
	}

	public void setYoujiNum(int youjiNum) {
		this.youjiNum = youjiNum;
	}

}
