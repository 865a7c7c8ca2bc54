/*
 * Plain holder pairing a type and name with an ArrayList of SettingData.
 */
package com.lordara.lordara.model;

import java.util.ArrayList;

/**
 * 权限设置 标签设置
 */
public class EquipType {
	public int type;
	public String name;
	public ArrayList<SettingData> array;
}
