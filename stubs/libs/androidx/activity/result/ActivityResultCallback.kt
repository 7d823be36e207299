// Stand-in for androidx.activity's ActivityResultCallback: receives a launched activity's parsed result.
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}
