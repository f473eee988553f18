/*
 * Before replaying, the shadow StatFs for the files folder is loaded with the host disk's total,
 * free and usable space, so a disk-space call prints real figures. Each call line is parsed and
 * handed straight to the activity's handler through the stub messenger, which prints the answer at
 * once if the handler gives one. Only after that is a started document picker answered, which lets
 * a pending save finish and print its line.
 */
package cyou.iflow.huanou.phantamate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * Plays the Dart side: sends each call of the file named by -Dcalls, one JSON object a line, on the
 * app_control channel and prints one line a call. A document picker is answered as a user who
 * accepts the suggested name in target/documents.
 */
@RunWith(RobolectricTestRunner::class)
class AppControlExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor
        val files = activity.filesDir
        // Bytes become whole blocks, dropping any remainder, and the count is capped at
        // Int.MAX_VALUE so toInt cannot wrap on a large disk.
        val blocks = { bytes: Long -> (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
        ShadowStatFs.registerStats(files, blocks(files.totalSpace), blocks(files.freeSpace), blocks(files.usableSpace))
        val documents = File("target/documents").apply { mkdirs() }
        File(System.getProperty("calls")).readLines().filter(String::isNotBlank).forEach { line ->
            val json = JSONObject(line)
            val method = json.getString("method")
            // Missing or non-object arguments give null. Otherwise the top-level keys become a
            // map, because argument lookups read only maps, while nested values stay JSON objects
            // or arrays.
            val arguments = json.optJSONObject("arguments")?.let { map ->
                map.keys().asSequence().associateWith(map::get)
            }
            messenger.invokeMethod("cyou.iflow.huanou/app_control", MethodCall(method, arguments), object : MethodChannel.Result {
                override fun notImplemented() = println("$method: not implemented")

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method: error $errorCode: $errorMessage${errorDetails?.let { " $it" } ?: ""}")

                override fun success(result: Any?) = println("$method: $result")
            })
            // This is null when the call started no picker. Taking it removes it from the queue,
            // so each picker is answered once.
            val picker = shadowOf(activity).nextStartedActivityForResult ?: return@forEach
            val target = File(documents, picker.intent.getStringExtra(Intent.EXTRA_TITLE)!!)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
    }
}
