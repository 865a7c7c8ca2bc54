/*
 * A Link built from plain text, adding nothing to the base constructor.
 */
package com.lordara.lordara.helper.link;

public class FeedLink extends Link {
	
	public FeedLink(String text) {
		super(text);
	}

}
