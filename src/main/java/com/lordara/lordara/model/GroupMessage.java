/*
 * Serializable field-only record. serialVersionUID is fixed at 1, so Java serialization uses that
 * value instead of one computed from the class structure.
 */
package com.lordara.lordara.model;

import com.google.gson.annotations.Expose;
import com.lordara.libs.db.ann.NoColumn;

import java.io.Serializable;

public class GroupMessage implements Serializable {
	@Expose
	@NoColumn
	private static final long serialVersionUID = 1L;

	public int gai;
	public String iu;
	public int ui;
	public String un;
	public String gam;
	// 动态状态，0: 待审核 1：审核通过 2：审核不通过
	public int gas;
	public long gact;
	public long gaut;

	public int ug;
	public int gi;
}
