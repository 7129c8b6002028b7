package com.valdelin;

/**
 * HTTP request method; package-private, so usable only within com.valdelin.
 */
enum HttpMode {
    GET, POST;
}
