/*
 * The two results an HttpTask reports back to its caller.
 */
package com.valdelin;

/**
 * Answers of an HttpTask, on the main thread. onFailure has a status of 0 and the exception when
 * no server answered, and the status and a null exception for an answer outside 2xx.
 */
interface IHttpTaskListener {
    void onSuccess(int statusCode, String response);

    void onFailure(int statusCode, Exception e);
}
