package com.lordara.libs.view.wheel;

public interface OnWheelChangedListener {
	/**
	 * Called when the current item of the wheel changes.
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
