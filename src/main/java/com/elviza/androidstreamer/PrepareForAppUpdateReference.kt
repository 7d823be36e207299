/*
 * Wraps MainActivity.prepareForAppUpdate as a no-argument function that returns its Boolean
 * result, bound to one activity.
 */
package com.elviza.androidstreamer

/**
 * Bound reference to prepareForAppUpdate.
 */
internal class PrepareForAppUpdateReference(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.prepareForAppUpdate()
}
