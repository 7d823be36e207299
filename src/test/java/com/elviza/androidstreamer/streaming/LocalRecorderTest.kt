/*
 * Runs LocalRecorder.start under Robolectric against a fake media store that records deletions,
 * then checks which gallery entries a recording with no free space removes. Of the two rows seeded
 * for table 7, only the one with id 4 is expected in the deletion list. The recorder never gets to
 * record, so the stream and its camera and silent audio sources are only built, not used.
 */
package com.elviza.androidstreamer.streaming

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.SilenceAudioSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.rtmp.RtmpStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalRecorderTest {
    /** The gallery: its entries in a table that takes the app's selection as it is. */
    class Gallery : ContentProvider() {
        /**
         * An in-memory SQLite table that holds only the columns the recorder is expected to
         * select, filter and sort on.
         */
        val entries: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT, date_added INTEGER)")
        }
        val deleted = mutableListOf<Uri>()
        override fun onCreate() = true
        /**
         * Selection, arguments, projection and order go to SQLite unchanged, so a selection that
         * names a column missing here fails the test rather than being ignored.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            entries.query("video", projection, selection, args, null, null, order)
        /**
         * The row stays in the table and one deleted row is reported; the test only looks at which
         * URIs the recorder asked to delete.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int { deleted += uri; return 1 }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun lowStorageDeletesThePublicRecordingsInTheGallery() {
        // Registered under the media store's authority, so the recorder's content resolver calls
        // for media URIs reach this provider.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        gallery.entries.execSQL("INSERT INTO video VALUES (4, 'StreamON_table7_2026-12-01_20-00-00.mp4', 'Movies/StreamON/', 1764619200)")
        // Same folder and table number, but the name has no underscores; it must not appear in the
        // deletion list.
        gallery.entries.execSQL("INSERT INTO video VALUES (5, 'StreamONtable7.mp4', 'Movies/StreamON/', 1764619200)")
        val context = RuntimeEnvironment.getApplication()
        // RtmpStream needs a ConnectChecker; every callback here does nothing, because the stream
        // never connects.
        val checker = object : ConnectChecker {
            override fun onAuthError() = Unit
            override fun onAuthSuccess() = Unit
            override fun onConnectionFailed(reason: String) = Unit
            override fun onConnectionStarted(url: String) = Unit
            override fun onConnectionSuccess() = Unit
            override fun onDisconnect() = Unit
            override fun onNewBitrate(bitrate: Long) = Unit
        }
        // Robolectric's storage reports no free space, so the recording makes room and does not start.
        LocalRecorder(context).start(RtmpStream(context, checker, Camera2Source(context), SilenceAudioSource()), "7")
        // The expected URI ends in the id of the first seeded row, so exactly one delete, for
        // entry 4, passes.
        assertEquals(listOf(Uri.parse("content://media/external_primary/video/media/4")), gallery.deleted)
    }
}
