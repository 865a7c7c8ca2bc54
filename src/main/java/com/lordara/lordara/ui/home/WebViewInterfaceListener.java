/*
 * Callback through which WebViewInterface reports named page actions together with their
 * parameters.
 */
package com.lordara.lordara.ui.home;

import java.util.Map;

public interface WebViewInterfaceListener {
    void onJsCall(String action, Map<String, Object> params);
}
