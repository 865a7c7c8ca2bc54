// Stand-in for the EaseMob/Hyphenate IM SDK's HyphenateException: the checked exception of the
// chat calls, e.g. EMMessage.getStringAttribute for a missing attribute.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
    public HyphenateException(String message) {
        super(message);
    }
}
