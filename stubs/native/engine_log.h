/* Stand-in for the game engine (libamr64game.so, libCopStory.so), which can't be had: each native
 * call writes one line with its name and arguments to android.util.Log under the tag "Engine" and
 * does nothing else. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"),
                                (*env)->NewStringUTF(env, line));
}
