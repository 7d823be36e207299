/*
 * Wraps MainActivity.canOfferAppUpdate as a no-argument Boolean function bound to one activity.
 */
package com.elviza.androidstreamer

/**
 * Bound reference to canOfferAppUpdate.
 */
internal class CanOfferAppUpdateReference(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.canOfferAppUpdate()
}
