/*
 * Holds the log tag shared by the SDK's classes.
 */
package com.valdelin;

class Constants {
    static final String TAG = "ValdeLinSDK";
}
