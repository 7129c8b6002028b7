/*
 * How much the SDK logs; it is stored by name and set from the registration answer.
 */
package com.valdelin;

/**
 * Stored by name in TapSettings. At Error, logE also sends an "Error" analytics event.
 */
enum LogLevel {
    None, Error
}
