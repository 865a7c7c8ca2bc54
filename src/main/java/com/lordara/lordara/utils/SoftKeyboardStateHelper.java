package com.lordara.lordara.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the soft keyboard opens or closes over a view, by watching how much of
 * the view's screen the window still shows.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<SoftKeyboardStateListener>();
    private View rootView;
    private boolean opened;

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void initSoftKeyboardStateHelper(Activity activity, View view) {
        rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
        // anything taller than a quarter of the screen is taken for the keyboard, not a bar
        boolean nowOpened = keyboardHeight > rootView.getRootView().getHeight() / 4;
        if (nowOpened && !opened) {
            opened = true;
            for (SoftKeyboardStateListener listener : new ArrayList<SoftKeyboardStateListener>(listeners)) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            }
        } else if (!nowOpened && opened) {
            opened = false;
            for (SoftKeyboardStateListener listener : new ArrayList<SoftKeyboardStateListener>(listeners)) {
                listener.onSoftKeyboardClosed();
            }
        }
    }
}
