/*
 * Checks MainActivity's app_control channel and window setup under Robolectric by sending calls
 * through the stub messenger and reading what comes back in an Answer. Most calls answer before
 * send returns. saveDocument answers only after the test feeds a result to the document picker it
 * started, so those tests fetch the picker, deliver RESULT_OK or RESULT_CANCELED, and read the
 * answer afterwards. Audio tests seed the shadow AudioManager's communication devices and mode
 * before the call, then read the route, mode and keep-screen-on flag it leaves.
 */
package cyou.iflow.huanou.phantamate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** What the Dart side would get back: "success", the error code, or "not implemented". */
    private class Answer : MethodChannel.Result {
        /**
         * Stays null until the handler answers, so a call still waiting on a picker leaves it
         * null.
         */
        var outcome: String? = null
        /**
         * Set only by success; error and notImplemented leave it null.
         */
        var value: Any? = null

        override fun notImplemented() {
            outcome = "not implemented"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            outcome = errorCode
        }

        override fun success(result: Any?) {
            outcome = "success"
            value = result
        }
    }

    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val audioManager by lazy { activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    /**
     * The answer is returned after invokeMethod. Because the stub messenger calls the handler
     * directly, it is already filled unless the handler waits for a picker.
     */
    private fun send(method: String, arguments: Any? = null): Answer =
        Answer().also {
            activity.flutterEngine!!.dartExecutor.invokeMethod("cyou.iflow.huanou/app_control", MethodCall(method, arguments), it)
        }

    private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    /**
     * True when the keep-screen-on bit is set in the window's flags.
     */
    private fun keepsScreenOn(): Boolean =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun phoneIsLockedToPortrait() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    fun screenOf600dpIsNotLocked() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("not implemented", send("openSettings").outcome)
    }

    @Test
    fun diskSpaceIsTheFilesFolderAvailableBytes() {
        // Registers 100 blocks in all, 50 free and 25 available. Expecting 25 blocks in bytes
        // shows that available space, not free space, is reported.
        ShadowStatFs.registerStats(activity.filesDir, 100, 50, 25)
        assertEquals(25L * ShadowStatFs.BLOCK_SIZE, send("getAvailableDiskSpaceBytes").value)
    }

    @Test
    fun saveDocumentCopiesTheSourceToThePickedUri() {
        val source = File(activity.cacheDir, "backup.json").apply { writeText("{\"chats\":[]}") }
        val target = File(activity.cacheDir, "picked.json")
        val answer = send("saveDocument", mapOf("fileName" to "backup.json", "sourcePath" to source.path))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("application/json", picker.intent.type)
        assertEquals("backup.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        // Only this result lets the pending save copy the source and answer true.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals(true, answer.value)
        assertEquals("{\"chats\":[]}", target.readText())
    }

    @Test
    fun pendingSaveRefusesAnotherAndCancelAnswersFalse() {
        val source = File(activity.cacheDir, "notes.txt").apply { writeText("notes") }
        val arguments = mapOf("fileName" to "notes.txt", "mimeType" to "text/plain", "sourcePath" to source.path)
        val first = send("saveDocument", arguments)
        // The first save still waits on its picker, so a second one is refused at once.
        assertEquals("save_already_active", send("saveDocument", arguments).outcome)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("text/plain", picker.intent.type)
        // A canceled picker with no data answers the waiting call false.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, first.value)
    }

    @Test
    fun saveDocumentRefusesBadRequests() {
        val source = File(activity.cacheDir, "notes.txt").apply { writeText("notes") }
        val missing = File(activity.cacheDir, "missing.txt").path
        // A file name of only a space is refused like a missing one.
        assertEquals(
            "invalid_arguments",
            send("saveDocument", mapOf("fileName" to " ", "sourcePath" to source.path)).outcome,
        )
        assertEquals(
            "source_file_missing",
            send("saveDocument", mapOf("fileName" to "notes.txt", "sourcePath" to missing)).outcome,
        )
        // Neither refused request started a picker.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun activeCallRoutesToTheSpeakerAndKeepsTheScreenOn() {
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        // The earpiece comes first in the list, yet the speaker is the device chosen.
        shadowOf(audioManager).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), speaker))
        val answer = send("setMobileCallLifecycleState", mapOf("active" to true, "foreground" to true))
        assertEquals(true, answer.value)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertEquals(speaker, audioManager.communicationDevice)
        assertEquals(true, keepsScreenOn())
    }

    @Test
    fun bluetoothDeviceClearsTheRoute() {
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        // With a BLE headset available, the route is cleared, even though speakerOn asks for the
        // speaker and the speaker was set beforehand.
        shadowOf(audioManager).setAvailableCommunicationDevices(listOf(speaker, device(AudioDeviceInfo.TYPE_BLE_HEADSET)))
        audioManager.setCommunicationDevice(speaker)
        send("setMobileCallLifecycleState", mapOf("active" to true, "speakerOn" to true))
        assertNull(audioManager.communicationDevice)
    }

    @Test
    fun endingTheCallRestoresTheModeFromBeforeTheFirstActivation() {
        // Set before the first activation. The repeated activation leaves the saved mode alone, so
        // ending restores ringtone rather than in-communication mode.
        audioManager.mode = AudioManager.MODE_RINGTONE
        send("setMobileCallLifecycleState", mapOf("active" to true, "foreground" to true))
        send("setMobileCallLifecycleState", mapOf("active" to true, "foreground" to true))
        send("setMobileCallLifecycleState", mapOf("active" to false))
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.mode)
        assertEquals(false, keepsScreenOn())
    }

    @Test
    fun callStateWithoutMapArgumentsIsRefused() {
        // A bare string is no map, so no state can be read from it.
        assertEquals("invalid_mobile_call_lifecycle_state", send("setMobileCallLifecycleState", "active").outcome)
    }

    @Test
    fun moveToBackgroundAnswersNull() {
        val answer = send("moveToBackground")
        assertEquals("success", answer.outcome)
        assertNull(answer.value)
    }

    @Test
    fun allowedRuntimeCommandGetsTheLibraryAnswerForTheTrimmedRequest() {
        // The operation is padded with spaces and the session holds an escaped quote. The answer's
        // request field must equal this text exactly, so only the newlines and spaces around the
        // whole request are trimmed before it is passed on.
        val request = "{\"operation\": \" stop_voice_session \", \"session\": \"a\\\"b\"}"
        val answer = send("executeMobileRuntimeCommandJson", mapOf("requestJson" to "\n $request \n"))
        assertEquals("success", answer.outcome)
        assertEquals(request, JSONObject(answer.value as String).getString("request"))
    }

    @Test
    fun runtimeCommandsOffTheRulesAreRefused() {
        // A blank operation counts as malformed, while a well-formed but unlisted operation gets
        // its own code.
        assertEquals(
            "invalid_mobile_runtime_command",
            send("executeMobileRuntimeCommandJson", mapOf("requestJson" to "{\"operation\": \" \"}")).outcome,
        )
        assertEquals(
            "unsupported_mobile_runtime_operation",
            send("executeMobileRuntimeCommandJson", mapOf("requestJson" to "{\"operation\": \"format_disk\"}")).outcome,
        )
    }
}
