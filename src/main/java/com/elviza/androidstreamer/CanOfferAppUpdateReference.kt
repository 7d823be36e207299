package com.elviza.androidstreamer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to canOfferAppUpdate; invoke throws unless the receiver is a MainActivity.
 */
private class CanOfferAppUpdateReference(boundReceiver: Any) : FunctionReferenceImpl(
    0,
    boundReceiver,
    MainActivity::class.java,
    "canOfferAppUpdate",
    "canOfferAppUpdate()Z",
    0
), Function0<Boolean> {
    override fun invoke(): Boolean = (this.receiver as MainActivity).canOfferAppUpdate()
}
