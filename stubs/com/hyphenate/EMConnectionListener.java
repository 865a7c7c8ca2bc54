// Stand-in for the EaseMob/Hyphenate IM SDK's EMConnectionListener: told when the chat
// connection comes up (onConnected, after a login) or goes down.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
