/*
 * Carries the account and table credentials that provisioning submits.
 */
package com.elviza.androidstreamer.config

data class ProvisioningRequest(
    val accountUsername: String,
    val accountPin: String,
    val tableNumber: String,
    val tablePin: String
)
