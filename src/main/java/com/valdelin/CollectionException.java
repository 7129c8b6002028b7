/*
 * A checked failure that a collector's internalCollect throws; collect logs its message and
 * returns null for that value.
 */
package com.valdelin;

class CollectionException extends Exception {
    CollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
