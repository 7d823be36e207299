// Stand-in for RootEncoder's RenderErrorCallback: told when a filter stage throws while drawing.
package com.pedro.library.view

interface RenderErrorCallback {
    fun onRenderError(error: RuntimeException)
}
