// Stand-in for the YuMe SDK (not available here): only the members the app calls.
package com.yume.android.sdk;

public enum YuMeAdBlockType {
    YUME_ADBLOCKTYPE_PREROLL
}
