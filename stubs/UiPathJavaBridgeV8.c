/*
 * Stand-in for the host's native bridge library, for running the bridge without the host.
 * run() plays the host's side of the loop: each line of standard input names a folder of
 * version-specific bridges and is handed to OnProductVersionChanged; it returns at end of input.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_run(JNIEnv *env, jobject self) {
    jmethodID onChanged = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self),
                                              "OnProductVersionChanged", "(Ljava/lang/String;)V");
    char line[4096];
    while (fgets(line, sizeof line, stdin) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        jstring path = (*env)->NewStringUTF(env, line);
        (*env)->CallVoidMethod(env, self, onChanged, path);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, path);
    }
}

JNIEXPORT void JNICALL Java_UiPath_UiPathBridge_javaShutdown(JNIEnv *env, jobject self) {
    fprintf(stderr, "native bridge stand-in: javaShutdown, native side shut down\n");
}
