// Stand-in for RootEncoder's StreamClientListener: asked for a key frame before the client reconnects.
package com.pedro.library.util.streamclient

interface StreamClientListener {
    fun onRequestKeyframe()
}
