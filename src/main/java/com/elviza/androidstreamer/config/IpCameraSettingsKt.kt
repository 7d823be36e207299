@file:JvmName("IpCameraSettingsKt")

package com.elviza.androidstreamer.config

val AppConfiguration.usesIpCamera: Boolean get() = cameraSource == CameraSource.IP_CAMERA

val AppConfiguration.usesDeviceMicrophone: Boolean
    get() = audioEnabled && (!usesIpCamera || !ipCamera.useCameraAudio)
