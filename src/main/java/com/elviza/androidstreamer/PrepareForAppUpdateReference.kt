package com.elviza.androidstreamer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to prepareForAppUpdate; invoke throws unless the receiver is a MainActivity.
 */
private class PrepareForAppUpdateReference(boundReceiver: Any) : FunctionReferenceImpl(
    0,
    boundReceiver,
    MainActivity::class.java,
    "prepareForAppUpdate",
    "prepareForAppUpdate()Z",
    0
), Function0<Boolean> {
    override fun invoke(): Boolean = (this.receiver as MainActivity).prepareForAppUpdate()
}
