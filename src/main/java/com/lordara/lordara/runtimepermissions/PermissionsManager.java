/*
 * A process-wide singleton that asks for every permission in the manifest not yet granted and
 * routes the answers to waiting actions. requestAllManifestPermissionsIfNecessary either calls
 * onGranted at once or queues the action and asks the system. The activity must then pass the
 * permission and result arrays to notifyPermissionsChange, which finishes and drops each action
 * that is done. Both methods are synchronized on the single instance.
 */
package com.lordara.lordara.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Asks at run time for the permissions the manifest requests and passes the answers, which the
 * activity hands to notifyPermissionsChange, on to the waiting actions.
 */
public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance;

    /** Each action with the permissions it still waits for. */
    private final List<PermissionsResultAction> actions = new ArrayList<PermissionsResultAction>();
    /**
     * Kept index-aligned with actions: entry i belongs to action i, and the two lists are only
     * added to and removed from together.
     */
    private final List<Set<String>> pending = new ArrayList<Set<String>>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity,
            PermissionsResultAction action) {
        List<String> missing = new ArrayList<String>();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Only checked from API 23 up; below that the list stays empty and the action
                    // is granted at once.
                    if (Build.VERSION.SDK_INT >= 23
                            && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // When nothing is missing, the action is told immediately and never queued.
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        // A null action still triggers the request, but nothing is queued for its answers.
        if (action != null) {
            actions.add(action);
            pending.add(new HashSet<String>(missing));
        }
        // Every request uses code 1, and notifyPermissionsChange does not check the code.
        activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        Iterator<PermissionsResultAction> actionIt = actions.iterator();
        Iterator<Set<String>> pendingIt = pending.iterator();
        while (actionIt.hasNext()) {
            PermissionsResultAction action = actionIt.next();
            Set<String> waiting = pendingIt.next();
            boolean done = false;
            // E.g. waiting {CAMERA, AUDIO} with CAMERA granted and AUDIO denied: CAMERA is removed
            // and onResult returns false, then AUDIO is removed and onDenied("AUDIO") ends the
            // loop.
            for (int i = 0; i < permissions.length && !done; i++) {
                if (waiting.remove(permissions[i])) {
                    // A permission with no matching entry in results counts as denied.
                    Permissions result = i < results.length && results[i] == PackageManager.PERMISSION_GRANTED
                            ? Permissions.GRANTED : Permissions.DENIED;
                    done = action.onResult(permissions[i], result);
                }
            }
            // An action whose permissions were all answered and granted gets onGranted once; one
            // still waiting stays queued for a later call.
            if (!done && waiting.isEmpty()) {
                action.onGranted();
                done = true;
            }
            if (done) {
                actionIt.remove();
                pendingIt.remove();
            }
        }
    }
}
