/*
 * Exception type signalling that a submitted table PIN was rejected.
 */
package com.elviza.androidstreamer.config

class TablePinRejectedException(message: String) : Exception(message)
