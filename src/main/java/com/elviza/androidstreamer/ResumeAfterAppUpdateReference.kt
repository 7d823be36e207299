package com.elviza.androidstreamer

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to resumeAfterAppUpdate; invoke throws unless the receiver is a MainActivity.
 */
private class ResumeAfterAppUpdateReference(boundReceiver: Any) : FunctionReferenceImpl(
    0,
    boundReceiver,
    MainActivity::class.java,
    "resumeAfterAppUpdate",
    "resumeAfterAppUpdate()V",
    0
), Function0<Unit> {
    override fun invoke(): Unit = (this.receiver as MainActivity).resumeAfterAppUpdate()
}
