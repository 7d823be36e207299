package com.elviza.androidstreamer

import android.content.Context

/** The app's strings for code that holds no Context, from any thread; installed when the app's process starts. */
object AppText {
    @Volatile
    private lateinit var context: Context

    fun install(context: Context) {
        this.context = context.applicationContext
    }

    fun get(id: Int): String = context.getString(id)

    fun get(id: Int, vararg args: Any?): String = context.getString(id, *args)
}
