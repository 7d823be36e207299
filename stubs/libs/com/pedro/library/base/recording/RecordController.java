// Stand-in for RootEncoder's RecordController: the recording types StreamBase's recorder reports with.
package com.pedro.library.base.recording;

public interface RecordController {

    enum RecordTracks { ALL }

    enum Status { STARTED, RECORDING, STOPPED }

    interface Listener {
        void onStatusChange(Status status);

        default void onError(Exception e) {
        }
    }
}
