package com.lordara.lordara.model;

/**
 * One picture of an album (pic_array entry). Equal when pi, the picture id, matches and is not 0.
 */
public class AlbumPicture {

	public int pi;
	public String pic_url;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		AlbumPicture other = (AlbumPicture) o;
		return other.pi != 0 && other.pi == pi;
	}

	@Override
	public int hashCode() {
		return pi;
	}
}
