// Stand-in for the Adtech mobile SDK (not available here): only the members the app calls.
package com.adtech.mobilesdk.vast;

public enum AdType {
    PRE_ROLL
}
