// Stand-in for RootEncoder's StreamBaseClient: the type StreamBase.getStreamClient returns.
package com.pedro.library.util.streamclient

abstract class StreamBaseClient
