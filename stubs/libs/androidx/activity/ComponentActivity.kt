// Stand-in for androidx.activity's ComponentActivity: an Activity whose registerForActivityResult launchers start
// activities for result with request codes it owns and pass the results to their callbacks.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

open class ComponentActivity : Activity() {
    private val results = mutableListOf<(Int, Intent?) -> Unit>()

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val requestCode = FIRST_REQUEST_CODE + results.size
        results += { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) = startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)
        }
    }

    // Activity delivers results on the main thread.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = results.getOrNull(requestCode - FIRST_REQUEST_CODE)
        if (result != null) result(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    private companion object {
        const val FIRST_REQUEST_CODE = 0xAC00
    }
}
