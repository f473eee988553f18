/*
 * Hosts the Flutter UI and serves one method channel through which Dart can ask for free disk
 * space, save a file through the system document picker, switch call audio routing and screen-on
 * state, run JSON commands through a native library, or send the app to the background.
 * configureFlutterEngine registers the channel and sends each call to the companion
 * handleMethodCall, which reads and writes this activity's private fields. Saving takes two steps:
 * handleMethodCall stores the pending result and source path and opens the picker, then
 * onActivityResult copies the file and answers that stored result. The audio mode in use before a
 * call is kept in previousAudioMode and restored when the call ends.
 */
package cyou.iflow.huanou.phantamate

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.regex.Pattern

/**
 * Dart calls only reach this activity through configureFlutterEngine, so the channel exists only
 * while a Flutter engine is attached here.
 */
class MainActivity : FlutterActivity() {
    private data class MobileRuntimeCommandRequest(
        val commandJson: String,
        val operation: String,
    )

    companion object {
        /**
         * Evaluated once, when the companion is first initialised. Null means the library loaded;
         * otherwise it holds the error message, or the class name if there is none.
         * executeMobileRuntimeCommandJson checks it so that it fails with a clear error instead of
         * calling the external function.
         */
        private val nativeLoadError: String? =
            try {
                System.loadLibrary("phantamate_mobile_ffi")
                null
            } catch (error: Throwable) {
                error.message ?: error.javaClass.name
            }

        /**
         * Static, so the activity is passed in explicitly. Each branch answers result once. The
         * exception is a save that passes validation, which leaves the answer to onActivityResult.
         */
        @JvmStatic
        fun handleMethodCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            when (call.method) {
                "getAvailableDiskSpaceBytes" -> {
                    try {
                        // Falls back to the application context's files directory if the
                        // activity's own is null.
                        val root = activity.filesDir ?: activity.applicationContext.filesDir
                        val stats = StatFs(root.absolutePath)
                        // Sends a Long: the bytes this app may use on the filesystem that holds
                        // the files directory.
                        result.success(stats.availableBytes)
                    } catch (error: Exception) {
                        result.error("disk_space_query_failed", error.message, null)
                    }
                }

                "saveDocument" -> {
                    val fileName = call.argument<String>("fileName")
                    val mimeType = call.argument<String>("mimeType")
                    val sourcePath = call.argument<String>("sourcePath")
                    // Checked before the arguments, so a second save while the picker is still
                    // open is refused whatever it contains.
                    if (activity.pendingSaveResult != null) {
                        result.error(
                            "save_already_active",
                            "A document save request is already active.",
                            null,
                        )
                        return
                    }
                    if (fileName.isNullOrBlank() || sourcePath.isNullOrBlank()) {
                        result.error(
                            "invalid_arguments",
                            "fileName and sourcePath are required.",
                            null,
                        )
                        return
                    }
                    // The source is read only after the picker returns. If it disappears in the
                    // meantime, the copy throws and the caller gets save_document_failed.
                    if (!File(sourcePath).isFile) {
                        result.error("source_file_missing", "The document source file does not exist.", null)
                        return
                    }
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        // A missing or blank type, for example "", falls back to application/json.
                        type = mimeType?.takeIf(String::isNotBlank) ?: "application/json"
                        putExtra(Intent.EXTRA_TITLE, fileName)
                    }
                    // Stored before launching so onActivityResult can find them. Both are cleared
                    // again if the launch throws, so a failed launch does not block later saves.
                    activity.pendingSaveResult = result
                    activity.pendingSavePath = sourcePath
                    try {
                        @Suppress("DEPRECATION")
                        activity.startActivityForResult(intent, activity.saveRequestCode)
                    } catch (error: Exception) {
                        activity.pendingSaveResult = null
                        activity.pendingSavePath = null
                        result.error("save_document_unavailable", error.message, null)
                    }
                }

                "setMobileCallLifecycleState" -> {
                    val arguments = call.arguments
                    if (arguments !is Map<*, *>) {
                        result.error(
                            "invalid_mobile_call_lifecycle_state",
                            "mobile call lifecycle arguments are required.",
                            null,
                        )
                        return
                    }
                    // A missing or non-Boolean value counts as false, so a malformed call is
                    // treated as ending the call. speakerOn instead defaults to true.
                    val active = arguments["active"] as? Boolean ?: false
                    // The video flag is sent too but not applied here.
                    val foreground = arguments["foreground"] as? Boolean ?: false
                    val speakerOn = arguments["speakerOn"] as? Boolean ?: true
                    // The session id is accepted but not used by this handler.
                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    if (active) {
                        // Saved only on the first active call, so repeated active updates do not
                        // overwrite the original mode with MODE_IN_COMMUNICATION.
                        if (activity.previousAudioMode == null) {
                            activity.previousAudioMode = audioManager.mode
                        }
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                        // From API 31, any Bluetooth communication device wins: routing is cleared
                        // so the system can choose. Without one, the built-in speaker is chosen if
                        // speakerOn is set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val communicationDevices = audioManager.availableCommunicationDevices
                            val hasBluetoothDevice =
                                communicationDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                                    it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER }
                            if (hasBluetoothDevice) {
                                audioManager.clearCommunicationDevice()
                            } else if (speakerOn) {
                                val speaker =
                                    communicationDevices.firstOrNull {
                                        it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                                    }
                                if (
                                    speaker == null ||
                                    !audioManager.setCommunicationDevice(speaker)
                                ) {
                                    // Fall back to the default routing.
                                    audioManager.clearCommunicationDevice()
                                }
                            } else {
                                audioManager.clearCommunicationDevice()
                            }
                        } else {
                            // Before API 31, speakerphone turns on only if it was requested and
                            // neither Bluetooth SCO nor A2DP is on.
                            @Suppress("DEPRECATION")
                            audioManager.setSpeakerphoneOn(
                                speakerOn &&
                                    !audioManager.isBluetoothScoOn &&
                                    !audioManager.isBluetoothA2dpOn,
                            )
                        }
                        // The screen is held on only while a call is both active and in the
                        // foreground.
                        if (foreground) {
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                    } else {
                        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            audioManager.clearCommunicationDevice()
                        } else {
                            @Suppress("DEPRECATION")
                            audioManager.setSpeakerphoneOn(false)
                        }
                        // Restores the saved mode, or MODE_NORMAL if none was saved, then clears
                        // it so the next call saves afresh.
                        audioManager.mode = activity.previousAudioMode ?: AudioManager.MODE_NORMAL
                        activity.previousAudioMode = null
                    }
                    result.success(true)
                }

                "executeMobileRuntimeCommandJson" -> {
                    val commandJson = call.argument<String>("requestJson")
                    // Returns null when requestJson is missing or has no non-blank operation
                    // value.
                    val request = activity.parseMobileRuntimeCommandRequest(commandJson)
                    if (request == null) {
                        result.error(
                            "invalid_mobile_runtime_command",
                            "mobile runtime command JSON must contain an operation.",
                            null,
                        )
                        return
                    }
                    // Only operations in the allowlist ever reach native code. Any other name is
                    // reported back without being run.
                    if (!activity.allowedOperations.contains(request.operation)) {
                        result.error(
                            "unsupported_mobile_runtime_operation",
                            "Unsupported mobile runtime operation: ${request.operation}",
                            null,
                        )
                        return
                    }
                    if (nativeLoadError != null) {
                        result.error(
                            "mobile_runtime_command_native_unavailable",
                            "Android mobile runtime command handler could not load Rust JNI library.",
                            mapOf(
                                "operation" to request.operation,
                                "native_error" to nativeLoadError,
                            ),
                        )
                        return
                    }
                    try {
                        // Runs synchronously on the thread that delivers the channel call, and the
                        // native code returns the whole response as one JSON string.
                        val responseJson = activity.executeMobileRuntimeCommandJsonNative(
                            request.commandJson,
                        )
                        // A blank response counts as a failure rather than being passed to Dart.
                        if (responseJson.isBlank()) {
                            result.error(
                                "mobile_runtime_command_native_failed",
                                "Android mobile runtime command handler returned an empty Rust JNI response.",
                                mapOf("operation" to request.operation),
                            )
                        } else {
                            result.success(responseJson)
                        }
                    } catch (error: UnsatisfiedLinkError) {
                        result.error(
                            "mobile_runtime_command_native_unavailable",
                            "Android mobile runtime command handler loaded Rust library but the JNI symbol is unavailable.",
                            mapOf(
                                "operation" to request.operation,
                                "native_error" to (error.message ?: error.javaClass.name),
                            ),
                        )
                    } catch (error: Throwable) {
                        result.error(
                            "mobile_runtime_command_native_failed",
                            "Android mobile runtime command handler failed while executing Rust JNI bridge.",
                            mapOf(
                                "operation" to request.operation,
                                "native_error" to (error.message ?: error.javaClass.name),
                            ),
                        )
                    }
                }

                "moveToBackground" -> {
                    // true lets the task move back even when this activity is not the task's root.
                    activity.moveTaskToBack(true)
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }

    }

    /**
     * Requests portrait before super.onCreate so the orientation applies from the first layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val configuration = resources.configuration
        // A phone is a smallest width of 1 to 599 dp whose size class is not large or xlarge. For
        // example, 411 dp with a normal layout locks to portrait. 600 dp does not, and neither
        // does 0, which falls outside the range.
        val isPhone =
            configuration.smallestScreenWidthDp in 1..599 &&
                (configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK).let {
                    it == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                        it == Configuration.SCREENLAYOUT_SIZE_XLARGE
                }.not()
        if (isPhone) {
            // Small phone screens are locked to portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name has to match the one the Dart side uses.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
    }

    private val channelName = "cyou.iflow.huanou/app_control"
    /**
     * The allowlist checked before any command is passed to native code.
     */
    private val allowedOperations = setOf(
        "fetch_voice_capability",
        "fetch_ai_call_contract",
        "preflight_ai_call",
        "start_voice_session",
        "fetch_voice_session_state",
        "heartbeat_voice_session",
        "stop_voice_session",
        "recover_voice_sessions",
        "ingress_voice_transport",
        "resolve_voice_wake",
        "render_voice_synthesis",
        "transcribe_voice",
        "submit_voice_chat_user_message",
        "start_large_chat_import",
        "poll_large_chat_import",
        "cancel_large_chat_import",
        "start_workspace_backup_import",
        "start_workspace_backup_export",
        "poll_workspace_backup_import",
        "cancel_workspace_backup_import",
        "companion_material_import_file",
    )
    /**
     * Used to pick out the document picker's result in onActivityResult.
     */
    private val saveRequestCode = 49017
    /**
     * Non-null only while a save picker is open. It is read and cleared in onActivityResult.
     */
    private var pendingSaveResult: MethodChannel.Result? = null
    private var pendingSavePath: String? = null
    /**
     * Null when no call audio mode has been saved.
     */
    private var previousAudioMode: Int? = null

    private fun parseMobileRuntimeCommandRequest(
        commandJson: String?,
    ): MobileRuntimeCommandRequest? {
        // Null input gives null. Otherwise the trimmed text is both searched and forwarded.
        val decoded = commandJson?.trim() ?: return null
        // A text search, not a JSON parse: it takes the first "operation": "value" pair found
        // anywhere in the text. For {"operation":"poll_large_chat_import","id":3} the operation is
        // poll_large_chat_import.
        val operationPattern = Pattern.compile("\"operation\"\\s*:\\s*\"([^\"]+)\"")
        // A value that trims to empty, such as " ", makes the whole request null.
        val operation = operationPattern.matcher(decoded)
            .let { matcher -> if (matcher.find()) matcher else null }
            ?.group(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        // The JSON is forwarded unchanged apart from the trimming. Only the operation is pulled
        // out for checking.
        return MobileRuntimeCommandRequest(
            commandJson = decoded,
            operation = operation,
        )
    }

    /**
     * Bound through JNI to a function in the library loaded by nativeLoadError. If the symbol is
     * missing, the call throws UnsatisfiedLinkError.
     */
    private external fun executeMobileRuntimeCommandJsonNative(
        commandJson: String,
    ): String

    @Deprecated("Required for the platform document picker.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes go to super, so requests started elsewhere still get
        // their results.
        if (requestCode != saveRequestCode) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val result = pendingSaveResult
        val sourcePath = pendingSavePath
        // Cleared before anything else, so a new save can start even if this copy fails.
        pendingSaveResult = null
        pendingSavePath = null
        // Without a stored result there is no one to answer, so the picker's result is dropped.
        if (result == null) {
            return
        }
        val uri = data?.data
        // A cancelled picker, or one that returns no URI, answers false rather than an error.
        if (resultCode != RESULT_OK || uri == null) {
            result.success(false)
            return
        }
        try {
            val source = File(sourcePath ?: "")
            // openOutputStream can return null. checkNotNull then throws IllegalStateException,
            // which the catch below turns into save_document_failed.
            contentResolver.openOutputStream(uri).use { output ->
                checkNotNull(output) { "Unable to open output stream." }
                source.inputStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // Copies in buffer-sized chunks until read returns -1 at the end of the file.
                    // Only the count of bytes actually read is written each time.
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) {
                            break
                        }
                        output.write(buffer, 0, count)
                    }
                }
                // Flushed inside the use block, so buffered bytes are written before the stream is
                // closed.
                output.flush()
            }
            result.success(true)
        } catch (error: Exception) {
            // Any failure to open or copy the file comes back to Dart as save_document_failed with
            // the exception message.
            result.error("save_document_failed", error.message, null)
        }
    }
}
