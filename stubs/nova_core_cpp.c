/*
 * Stand-in for the game's native core library (libnova_core_cpp.so), which the game's build
 * provides. On load it marks NovaNative started; each native method prints one line with its
 * arguments and hands the same line to nativecore.NativeCalls.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *line)
{
    printf("nova_core_cpp: %s\n", line);
    fflush(stdout);
    jclass calls = (*env)->FindClass(env, "nativecore/NativeCalls");
    jmethodID record = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, calls, record, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass nova = (*env)->FindClass(env, "com/linecorp/nova/android/NovaNative");
    jmethodID setStarted = (*env)->GetStaticMethodID(env, nova, "setStarted", "(Z)V");
    (*env)->CallStaticVoidMethod(env, nova, setStarted, JNI_TRUE);
    report(env, "started");
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL
Java_com_linecorp_nova_android_NovaNative_nativeOnActivityEnterBackground(JNIEnv *env, jclass cls)
{
    report(env, "nativeOnActivityEnterBackground()");
}

JNIEXPORT void JNICALL
Java_com_linecorp_nova_android_NovaNative_nativeOnActivityPaused(JNIEnv *env, jclass cls)
{
    report(env, "nativeOnActivityPaused()");
}

JNIEXPORT void JNICALL
Java_com_linecorp_nova_android_NovaNative_nativeOnActivityResume(JNIEnv *env, jclass cls)
{
    report(env, "nativeOnActivityResume()");
}

JNIEXPORT void JNICALL
Java_com_linecorp_nova_android_NovaNative_nativeOnActivityResult(JNIEnv *env, jclass cls,
        jint requestCode, jint resultCode, jobject data)
{
    char line[512];
    const char *text = "null";
    jstring str = NULL;
    if (data != NULL) {
        jclass intent = (*env)->GetObjectClass(env, data);
        jmethodID toUri = (*env)->GetMethodID(env, intent, "toUri", "(I)Ljava/lang/String;");
        str = (jstring) (*env)->CallObjectMethod(env, data, toUri, 0);
        text = (*env)->GetStringUTFChars(env, str, NULL);
    }
    snprintf(line, sizeof line, "nativeOnActivityResult(%d, %d, %s)", requestCode, resultCode, text);
    if (str != NULL)
        (*env)->ReleaseStringUTFChars(env, str, text);
    report(env, line);
}

JNIEXPORT void JNICALL
Java_com_linecorp_nova_android_NovaNative_nativeOnAndroidUiThread(JNIEnv *env, jclass cls,
        jlong uiThreadEventPtr)
{
    char line[64];
    snprintf(line, sizeof line, "nativeOnAndroidUiThread(%lld)", (long long) uiThreadEventPtr);
    report(env, line);
}
