/*
 * Stand-in for the native core "rmwwkb", the SDK's binary library, which can't be had here.
 * It holds only the three JNI functions of sdk.runtime.core.bridge.StringDecoder:
 *  - voobm names a hidden string by its index ("#3") and holds no text;
 *  - lqpps starts the core when args[1] names a readable file, and keeps args[2], the Handler;
 *  - ykbt joins the elements of args with ",", and sends each Integer among them to that Handler.
 * lqpps and ykbt log each call through android.util.Log.i under the tag "rmwwkb".
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>

static jobject handler;

static void log_i(JNIEnv *env, jstring message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "rmwwkb"), message);
}

JNIEXPORT jstring JNICALL
Java_sdk_runtime_core_bridge_StringDecoder_voobm(JNIEnv *env, jclass type, jint index) {
    char placeholder[16];
    snprintf(placeholder, sizeof placeholder, "#%d", (int) index);
    return (*env)->NewStringUTF(env, placeholder);
}

JNIEXPORT jint JNICALL
Java_sdk_runtime_core_bridge_StringDecoder_lqpps(JNIEnv *env, jobject self, jobjectArray args) {
    jint status = 1;
    char message[4200];
    const char *path = NULL;
    jstring config = NULL;
    if (args != NULL && (*env)->GetArrayLength(env, args) > 2) {
        config = (jstring) (*env)->GetObjectArrayElement(env, args, 1);
    }
    if (config != NULL) {
        path = (*env)->GetStringUTFChars(env, config, NULL);
        struct stat st;
        if (path[0] != '\0' && stat(path, &st) == 0 && S_ISREG(st.st_mode) && access(path, R_OK) == 0) {
            status = 0;
        }
    }
    if (status == 0) {
        if (handler != NULL) {
            (*env)->DeleteGlobalRef(env, handler);
        }
        handler = (*env)->NewGlobalRef(env, (*env)->GetObjectArrayElement(env, args, 2));
    }
    snprintf(message, sizeof message, "lqpps %.4096s -> %d", path != NULL ? path : "null", (int) status);
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, config, path);
    }
    log_i(env, (*env)->NewStringUTF(env, message));
    return status;
}

JNIEXPORT jobject JNICALL
Java_sdk_runtime_core_bridge_StringDecoder_ykbt(JNIEnv *env, jobject self, jobjectArray args) {
    jclass builderClass = (*env)->FindClass(env, "java/lang/StringBuilder");
    jobject builder = (*env)->NewObject(env, builderClass,
            (*env)->GetMethodID(env, builderClass, "<init>", "()V"));
    jmethodID appendObject = (*env)->GetMethodID(env, builderClass, "append",
            "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID intValue = (*env)->GetMethodID(env, integerClass, "intValue", "()I");
    jsize count = args != NULL ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize k = 0; k < count; k++) {
        jobject element = (*env)->GetObjectArrayElement(env, args, k);
        if (k > 0) {
            (*env)->CallObjectMethod(env, builder, appendObject, (*env)->NewStringUTF(env, ","));
        }
        (*env)->CallObjectMethod(env, builder, appendObject, element);
        if (handler != NULL && element != NULL && (*env)->IsInstanceOf(env, element, integerClass)) {
            jclass handlerClass = (*env)->GetObjectClass(env, handler);
            jmethodID send = (*env)->GetMethodID(env, handlerClass, "sendEmptyMessage", "(I)Z");
            (*env)->CallBooleanMethod(env, handler, send, (*env)->CallIntMethod(env, element, intValue));
        }
    }
    jstring joined = (jstring) (*env)->CallObjectMethod(env, builder,
            (*env)->GetMethodID(env, builderClass, "toString", "()Ljava/lang/String;"));
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jstring message = (jstring) (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, "ykbt "),
            (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;"), joined);
    log_i(env, message);
    return joined;
}
