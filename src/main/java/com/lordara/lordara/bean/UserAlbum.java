/*
 * Serializable album record holding a cover picture id and URL, the maximum and used photo counts,
 * and the photo list, with a shallow clone and a debug string.
 */
package com.lordara.lordara.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 相册
 */
public class UserAlbum implements Serializable,Cloneable{

	/**
	 * Fixed serialization version, so instances serialized earlier stay readable while the fields
	 * remain compatible.
	 */
	private static final long serialVersionUID=7604747771128556203L;


	public int cover_id;//封面图片id
	private String cover_url;
	private int max_count;//相册上限
	private int cur_count;//已经占用的
	private ArrayList<AlbumInfo> photo_list;

	public int getCover_id() {
		return cover_id;
	}

	public void setCover_id(int cover_id) {
		this.cover_id = cover_id;
	}

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}

	public int getCur_count() {
		return cur_count;
	}

	public void setCur_count(int cur_count) {
		this.cur_count = cur_count;
	}

	public int getMax_count() {
		return max_count;
	}

	public void setMax_count(int max_count) {
		this.max_count = max_count;
	}

	public ArrayList<AlbumInfo> getPhoto_list() {
		return photo_list;
	}

	public void setPhoto_list(ArrayList<AlbumInfo> photo_list) {
		this.photo_list = photo_list;
	}

	/**
	 * Shallow copy through Object.clone: the copy shares the same photo_list object, so changing
	 * that list through either album shows in both. The class implements Cloneable, so the catch
	 * branch, which would return null, is not reached.
	 */
	@Override
	public UserAlbum clone() {
		UserAlbum albe = null;
		try {
			albe = (UserAlbum)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return albe;
	}

	@Override
	public String toString() {
		return "UserAlbum{" +
				"cover_id='" + cover_id + '\'' +
				", cover_url='" + cover_url + '\'' +
				", max_count=" + max_count +
				", cur_count=" + cur_count +
				", photo_list=" + photo_list +
				'}';
	}
}
