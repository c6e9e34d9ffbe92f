/*
 * Stand-in for the native signature library QQMMANDKSignature, which is the maker's binary and
 * can't be had. It is NOT the real signature: MDString returns a hex FNV-1a hash computed from the
 * url and the timeout, so that the Java side gets a string that depends on both.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>

static uint64_t fnv1a(uint64_t h, const char *s) {
    for (; s && *s; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h;
}

JNIEXPORT jstring JNICALL Java_cn_tellavan_JniClientQQ_MDString(JNIEnv *env, jclass cls,
        jstring url, jobject context, jstring timeout) {
    const char *u = url ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    const char *t = timeout ? (*env)->GetStringUTFChars(env, timeout, NULL) : NULL;
    uint64_t h = fnv1a(fnv1a(14695981039346656037ULL, u), "|");
    h = fnv1a(h, t);
    char out[17];
    snprintf(out, sizeof out, "%016llx", (unsigned long long) h);
    if (u) (*env)->ReleaseStringUTFChars(env, url, u);
    if (t) (*env)->ReleaseStringUTFChars(env, timeout, t);
    return (*env)->NewStringUTF(env, out);
}
