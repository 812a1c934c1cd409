/* Stand-in for the engine's libamr64game.so: logs GameRuntime.prepare (see engine_log.h). */
#include "engine_log.h"

JNIEXPORT void JNICALL Java_org_privozo_probe_GameRuntime_prepare(JNIEnv *env, jclass type, jobject assets,
        jstring dataDir, jstring apkPath, jobject activity) {
    const char *data = (*env)->GetStringUTFChars(env, dataDir, NULL);
    const char *apk = (*env)->GetStringUTFChars(env, apkPath, NULL);
    engine_log(env, "prepare(%s, %s)", data, apk);
    (*env)->ReleaseStringUTFChars(env, dataDir, data);
    (*env)->ReleaseStringUTFChars(env, apkPath, apk);
}
