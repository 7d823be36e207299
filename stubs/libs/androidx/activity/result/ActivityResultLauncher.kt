// Stand-in for androidx.activity's ActivityResultLauncher: starts the activity registered for a result.
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
