/*
 * Plain holder of id, name, sortLetters and type; it has no behavior.
 */
package com.lordara.lordara.model;

public class City {
	public int id;
	public String name;
	public String sortLetters;
	public int type;
}
