// Stand-in for the YuMe SDK (not available here): only the members the app calls.
package com.yume.android.sdk;

public enum YuMeAdEvent {
    YUME_ADEVENT_ADCOMPLETED,
    YUME_ADEVENT_ADEXPIRED
}
