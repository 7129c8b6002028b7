/*
 * Names the contextual values; each constant's name is its key in the event.
 */
package com.valdelin;

/**
 * What a ContextualCollector gathers; its name keys the value in the contextual data event.
 */
enum ContextualType {
    UserApplicationCacheTotal
}
