/* Stand-in for the native core library libwecast, which can't be had (see README and stubs/com/tencent/wecast/stub). */
/*
 * A tiny JNI library: JCallCppMgr's two native methods are forwarded to the Java stand-in
 * com.tencent.wecast.stub.NativeCore, and NativeCore gets one native method, callJava, that calls
 * back into Java the way the core does, through the private static CCallJavaMgr.call(String, byte[]).
 * FindClass inside a native method uses the loader of the class that declared it, so the classes
 * are found in the same loader (Robolectric's sandbox in tests) as JCallCppMgr.
 */
#include <jni.h>

#define CORE "com/tencent/wecast/stub/NativeCore"
#define CALLS "(Ljava/lang/String;[B)[B"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}

/* Calls static byte[] cls.method(String, byte[]); a pending Java exception goes back to the caller. */
static jbyteArray forward(JNIEnv *env, const char *cls, const char *method, jstring name, jbyteArray args) {
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, method, CALLS);
    if (m == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, name, args);
}

/* static native byte[] JCallCppMgr.callJniFunc(String name, byte[] args) */
JNIEXPORT jbyteArray JNICALL Java_com_tencent_wecast_jni_JCallCppMgr_callJniFunc(
        JNIEnv *env, jclass caller, jstring name, jbyteArray args) {
    return forward(env, CORE, "callJniFunc", name, args);
}

/* static native void JCallCppMgr.init(Context context) */
JNIEXPORT void JNICALL Java_com_tencent_wecast_jni_JCallCppMgr_init(JNIEnv *env, jclass caller, jobject context) {
    jclass c = (*env)->FindClass(env, CORE);
    if (c == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, c, "init", "(Landroid/content/Context;)V");
    if (m == NULL) return;
    (*env)->CallStaticVoidMethod(env, c, m, context);
}

/* static native byte[] NativeCore.callJava(String name, byte[] args): the core's way into Java */
JNIEXPORT jbyteArray JNICALL Java_com_tencent_wecast_stub_NativeCore_callJava(
        JNIEnv *env, jclass caller, jstring name, jbyteArray args) {
    return forward(env, "com/tencent/wecast/jni/CCallJavaMgr", "call", name, args);
}
