// Stand-in for Media3's Tracks: groups of track formats with their selection state.
package androidx.media3.common;

import java.util.List;

/**
 * Each Group here is built from bare formats and flags, where the library's wraps a TrackGroup
 * with per-track support levels.
 */
public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final Format[] formats;
        private final boolean[] selected;

        public Group(Format[] formats, boolean[] selected) {
            this.length = formats.length;
            this.formats = formats;
            this.selected = selected;
        }

        public boolean isTrackSelected(int trackIndex) {
            return selected[trackIndex];
        }

        public Format getTrackFormat(int trackIndex) {
            return formats[trackIndex];
        }
    }
}
