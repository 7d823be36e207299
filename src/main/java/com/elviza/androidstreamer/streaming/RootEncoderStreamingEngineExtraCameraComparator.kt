/*
 * Orders extra cameras by ascending slot through compareValues, so cameras that share a slot
 * compare as equal.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.ExtraCamera

internal class RootEncoderStreamingEngineExtraCameraComparator : Comparator<ExtraCamera> {
    override fun compare(o1: ExtraCamera, o2: ExtraCamera): Int {
        return compareValues(o1.slot, o2.slot)
    }
}
