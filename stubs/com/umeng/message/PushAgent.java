// Stand-in for the Umeng push SDK's PushAgent: app-start statistics for push. The stand-in
// reports nothing (no-op).
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void onAppStart() {
    }
}
