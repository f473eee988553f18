/*
 * Stand-in for phantamate_mobile_ffi, the app's Rust runtime (voice sessions, calls, imports,
 * backups), which is not here. Its one JNI function answers each runtime command with a JSON
 * object that carries the request text back as a string: {"stand_in":true,"request":"..."}.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_cyou_iflow_huanou_phantamate_MainActivity_executeMobileRuntimeCommandJsonNative(
    JNIEnv *env, jobject self, jstring command_json) {
    const char *request = (*env)->GetStringUTFChars(env, command_json, NULL);
    if (request == NULL) {
        return NULL;
    }
    const char *prefix = "{\"stand_in\":true,\"request\":\"";
    /* Each byte takes at most six when escaped as \u00XX. */
    size_t length = strlen(request);
    char *response = malloc(strlen(prefix) + length * 6 + 3);
    if (response == NULL) {
        (*env)->ReleaseStringUTFChars(env, command_json, request);
        return NULL;
    }
    char *out = response + sprintf(response, "%s", prefix);
    for (const unsigned char *in = (const unsigned char *) request; *in != '\0'; in++) {
        if (*in == '"' || *in == '\\') {
            *out++ = '\\';
            *out++ = (char) *in;
        } else if (*in < 0x20) {
            out += sprintf(out, "\\u%04x", *in);
        } else {
            *out++ = (char) *in;
        }
    }
    strcpy(out, "\"}");
    (*env)->ReleaseStringUTFChars(env, command_json, request);
    jstring result = (*env)->NewStringUTF(env, response);
    free(response);
    return result;
}
