// Stand-in for the YuMe SDK (not available here).
package com.yume.android.sdk;

public class YuMeException extends Exception {
    public YuMeException(String message) {
        super(message);
    }
}
