package com.elviza.androidstreamer

import com.elviza.androidstreamer.config.AppConfiguration
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Callable form of leaveSettings, with the existing configuration, the return-to-platform flag and
 * the activity bound at construction.
 */
private class LeaveSettingsAction(
    private val existing: AppConfiguration,
    private val returnToPlatformOnSave: Boolean,
    private val activity: MainActivity
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "leaveSettings",
    "showSetup\$leaveSettings(Lcom/elviza/androidstreamer/config/AppConfiguration;ZLcom/elviza/androidstreamer/MainActivity;)V",
    0
), Function0<Unit> {
    override fun invoke() = MainActivity.leaveSettings(existing, returnToPlatformOnSave, activity)
}
