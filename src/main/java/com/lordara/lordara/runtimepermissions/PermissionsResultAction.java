package com.lordara.lordara.runtimepermissions;

/**
 * Told once the permissions it waits for are all answered: onGranted when every one was granted,
 * otherwise onDenied with the first one refused.
 */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    /**
     * Called for each answered permission; true once this action is finished with.
     */
    synchronized boolean onResult(String permission, Permissions result) {
        if (result == Permissions.GRANTED) {
            return false;
        }
        onDenied(permission);
        return true;
    }
}
