/*
 * Compares optional byte arrays by content; two nulls count as equal.
 */
package com.elviza.androidstreamer.streaming

fun sameOverlayContent(first: ByteArray?, second: ByteArray?): Boolean {
    return first === second || (first != null && second != null && first.contentEquals(second))
}
