/* Stand-in for libgojni, the embedded Go proxy core (Xray) that gomobile binds as
 * com.garbebex.core.mobile.Mobile. It runs no proxy: it keeps the core's state (running or not)
 * and the registered protector, so that the app's tunnel code can start, watch and stop it, and it
 * shows the config it was last handed as the system property gojni.config. */
#include <jni.h>

static int running = 0;
static jobject protector = NULL;

static void throwCore(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

JNIEXPORT void JNICALL Java_com_garbebex_core_mobile_Mobile__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL Java_com_garbebex_core_mobile_Mobile_isRunning(JNIEnv *env, jclass cls) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_garbebex_core_mobile_Mobile_startTunnel(JNIEnv *env, jclass cls, jstring cfg, jint fd) {
    if (cfg == NULL) { throwCore(env, "startTunnel: no config"); return; }
    if (fd < 0) { throwCore(env, "startTunnel: bad tun fd"); return; }
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, "gojni.config"), cfg);
    running = 1;
}

JNIEXPORT void JNICALL Java_com_garbebex_core_mobile_Mobile_stopTunnel(JNIEnv *env, jclass cls) {
    running = 0;
}

JNIEXPORT void JNICALL Java_com_garbebex_core_mobile_Mobile_setProtector(JNIEnv *env, jclass cls, jobject p) {
    if (protector != NULL) (*env)->DeleteGlobalRef(env, protector);
    protector = p ? (*env)->NewGlobalRef(env, p) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_garbebex_core_mobile_Mobile_xrayVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "gojni-stand-in");
}

/* A Go-side Protector has no Go here to call into: the socket is left as it is. */
JNIEXPORT jboolean JNICALL Java_com_garbebex_core_mobile_Mobile_00024proxyProtector_protect(JNIEnv *env, jobject self, jint fd) {
    return JNI_FALSE;
}
