package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.MultiCameraMode

/**
 * Decides which real cameras must be live for a desired [CameraScene].
 */
object CameraScenePlanner {
    /**
     * @param desired what the director wants on screen
     * @param cameraCount cameras available
     * @param failed camera indexes that must not be used
     * @param mode [MultiCameraMode]; KEEP_RUNNING keeps cameras 0 and 1 live together
     */
    fun plan(
        desired: CameraScene,
        cameraCount: Int,
        failed: Set<Int>,
        mode: MultiCameraMode,
        currentPrimary: Int,
        currentSecond: Int,
    ): CameraScenePlan {
        fun usable(index: Int) = index in 0 until cameraCount && index !in failed

        // Falls back to camera 0 when the desired main is out of range or failed, without checking
        // camera 0 itself.
        val main = desired.main.takeIf { usable(it) } ?: 0
        // -1 means no inset. An inset equal to main is dropped, so a plan never shows one camera
        // twice.
        val inset = desired.inset.takeIf { usable(it) && it != main } ?: -1
        val wanted = buildSet {
            add(main)
            if (inset >= 0) add(inset)
            // KEEP_RUNNING on a multi-camera phone: when the scene only uses
            // cameras 0 and 1, keep both of them live.
            if (mode == MultiCameraMode.KEEP_RUNNING && cameraCount >= 2 && none { it > 1 }) {
                // The check runs on main and inset only. Example: main 0 and inset -1 give {0, 1}
                // when both are usable, and {0} when camera 1 has failed.
                if (usable(0) && usable(1)) { add(0); add(1) }
            }
        }

        // Layer role assignment: a layer keeps its current camera while still
        // wanted (no needless rebind), else takes any wanted camera.
        val primary = listOf(currentPrimary, main, inset).firstOrNull { it in wanted }
            ?: main
        // Never equal to primary. It is -1 when the wanted set holds only the primary camera.
        val second = listOf(currentSecond, inset).firstOrNull { it in wanted && it != primary }
            ?: wanted.firstOrNull { it != primary }
            ?: -1

        // When main sits on the second layer (primary kept an older camera), a SECONDARY layout
        // shows the second layer as the main picture.
        val layout = when {
            main == primary && inset < 0 -> TwoCameraFilterRender.Layout.PRIMARY
            main == primary -> TwoCameraFilterRender.Layout.PRIMARY_WITH_INSET
            inset < 0 -> TwoCameraFilterRender.Layout.SECONDARY
            else -> TwoCameraFilterRender.Layout.SECONDARY_WITH_INSET
        }
        // Carries the corrected scene, not the desired one, so callers see what is actually shown.
        return CameraScenePlan(primary, second, layout, CameraScene(main, inset))
    }
}
