/*
 * Packages a call to MainActivity.leaveSettings, using the configuration and return-to-platform
 * flag captured at construction, as a no-argument action.
 */
package com.elviza.androidstreamer

import com.elviza.androidstreamer.config.AppConfiguration

internal class LeaveSettingsAction(
    private val existing: AppConfiguration,
    private val returnToPlatformOnSave: Boolean,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = MainActivity.leaveSettings(existing, returnToPlatformOnSave, activity)
}
