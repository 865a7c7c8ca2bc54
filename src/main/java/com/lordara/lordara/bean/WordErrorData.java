/*
 * Wrapper holding a list of WordErrorBean entries under the field error, with plain accessors.
 */
package com.lordara.lordara.bean;

import java.util.ArrayList;

public class WordErrorData {
	
	private ArrayList<WordErrorBean> error;

	public ArrayList<WordErrorBean> getError() {
		return error;
	}

	public void setError(ArrayList<WordErrorBean> error) {
		this.error = error;
	}
	
	

}
