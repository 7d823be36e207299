// Stand-in for Media3's TrackSelectionParameters: which track types are disabled, changed through a Builder.
package androidx.media3.common;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds only the disabled track types, in a plain HashSet, where the library keeps an ImmutableSet
 * among many other parameters.
 */
public final class TrackSelectionParameters {
    /** No track type disabled. */
    public static final TrackSelectionParameters DEFAULT = new TrackSelectionParameters(new HashSet<>());

    public final Set<Integer> disabledTrackTypes;

    private TrackSelectionParameters(Set<Integer> disabledTrackTypes) {
        this.disabledTrackTypes = disabledTrackTypes;
    }

    public Builder buildUpon() {
        return new Builder(new HashSet<>(disabledTrackTypes));
    }

    public static final class Builder {
        private final Set<Integer> disabledTrackTypes;

        private Builder(Set<Integer> disabledTrackTypes) {
            this.disabledTrackTypes = disabledTrackTypes;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(new HashSet<>(disabledTrackTypes));
        }
    }
}
