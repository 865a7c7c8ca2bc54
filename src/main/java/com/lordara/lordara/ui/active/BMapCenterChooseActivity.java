/*
 * Declares an empty class with no fields or methods.
 */
package com.lordara.lordara.ui.active;

public class BMapCenterChooseActivity {
	
}
