/*
 * Full-width bottom popup built on PopupAnimWindow, which inflates the layout and plays the
 * slide-in animation. Constructing it shows it at once at the bottom of the parent's window, so no
 * separate show call is needed.
 */
package com.lordara.lordara.view.windows;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.lordara.lordara.R;
import com.lordara.lordara.model.AlbumPicture;
import com.lordara.lordara.model.User;

public class PopupAltbmdeletepic extends PopupAnimWindow {

    public PopupAltbmdeletepic(final Activity mContext, View parent, AlbumPicture picture, final User loginUser){
    	super(mContext, R.layout.activity_my_album_popupwindow2);
    	
    	setWidth(LayoutParams.FILL_PARENT);
    	setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// The content view must be set before showAtLocation displays the window.
		setContentView(popView);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		update();
    }

}
