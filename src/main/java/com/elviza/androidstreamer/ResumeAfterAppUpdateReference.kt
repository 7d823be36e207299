/*
 * Wraps MainActivity.resumeAfterAppUpdate as a no-argument action bound to one activity.
 */
package com.elviza.androidstreamer

/**
 * Bound reference to resumeAfterAppUpdate.
 */
internal class ResumeAfterAppUpdateReference(private val activity: MainActivity) : () -> Unit {
    override fun invoke(): Unit = activity.resumeAfterAppUpdate()
}
