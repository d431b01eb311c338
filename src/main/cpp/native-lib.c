/*
 * native-lib: a replacement for the app's own native library, whose algorithm is not known here,
 * so its signs and ids differ from the original's. It gives the device sign and the v2 / v3
 * device ids that com.belsalix.module.util.deviceinfo asks for: each a 32-digit hex digest of a
 * tag for the call and every argument (a null argument counts as "").
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

/*
 * Over "tag|a|b|" (each part ends with '|'): two 64-bit FNV-1a hashes with different offsets,
 * the second folded (h2 ^= h2 >> 29) after each byte; the result is h1 then h2 in hex.
 */
static void digest(const char *tag, const char *a, const char *b, char out[33]) {
    uint64_t h1 = 0xcbf29ce484222325ULL, h2 = 0x84222325cbf29ce4ULL;
    const char *parts[3] = {tag, a, b};
    for (int p = 0; p < 3; p++) {
        const unsigned char *s = (const unsigned char *) (parts[p] ? parts[p] : "");
        for (;; s++) {
            unsigned char c = *s ? *s : '|';
            h1 = (h1 ^ c) * 0x100000001b3ULL;
            h2 = (h2 ^ c) * 0x100000001b3ULL;
            h2 ^= h2 >> 29;
            if (!*s) break;
        }
    }
    snprintf(out, 33, "%016llx%016llx", (unsigned long long) h1, (unsigned long long) h2);
}

static jstring answer(JNIEnv *env, const char *call, const char *tag, jstring a, jstring b, jboolean debug) {
    const char *ca = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *cb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char out[33];
    digest(tag, ca, cb, out);
    if (debug) {
        printf("native-lib %s(%s, %s, %s) = %s\n", call, tag, ca ? ca : "", cb ? cb : "", out);
        fflush(stdout);
    }
    if (ca) (*env)->ReleaseStringUTFChars(env, a, ca);
    if (cb) (*env)->ReleaseStringUTFChars(env, b, cb);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getDeviceSignFromJNI(JNIEnv *env, jobject thiz, jint type, jstring id, jboolean debug) {
    char tag[24];
    snprintf(tag, sizeof tag, "sign:%d", (int) type);
    return answer(env, "getDeviceSign", tag, id, NULL, debug);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getV2DeviceIDFromJNI(JNIEnv *env, jobject thiz, jstring id, jstring utdid, jboolean debug) {
    return answer(env, "getV2DeviceID", "v2", id, utdid, debug);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getV3DeviceIDFromJNI(JNIEnv *env, jobject thiz, jint type, jstring id, jboolean debug) {
    char tag[24];
    snprintf(tag, sizeof tag, "v3:%d", (int) type);
    return answer(env, "getV3DeviceID", tag, id, NULL, debug);
}
