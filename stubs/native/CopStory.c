/* Stand-in for the engine's libCopStory.so: logs each of the game's native calls (see
 * engine_log.h). */
#include "engine_log.h"

#define GAME(name) JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_Gloft9MHM_##name
#define TOUCH(name) GAME(GLGame_##name)(JNIEnv *env, jclass type, jint x, jint y, jint id) { \
    engine_log(env, "GLGame." #name "(%d, %d, %d)", x, y, id); }

GAME(GLResLoader_init)(JNIEnv *env, jclass type) { engine_log(env, "GLResLoader.init()"); }
GAME(GLGame_nativeInit)(JNIEnv *env, jclass type) { engine_log(env, "GLGame.nativeInit()"); }
GAME(GLGame_nativeSetOnKeyDown)(JNIEnv *env, jclass type, jint code) {
    engine_log(env, "GLGame.nativeSetOnKeyDown(%d)", code);
}
GAME(GLGame_nativeSetOnKeyUp)(JNIEnv *env, jclass type, jint code) {
    engine_log(env, "GLGame.nativeSetOnKeyUp(%d)", code);
}
TOUCH(nativeTouchPressed)
TOUCH(nativeTouchMoved)
TOUCH(nativeTouchReleased)
GAME(GameRenderer_nativeInit)(JNIEnv *env, jclass type, jint width, jint height, jint renderType) {
    engine_log(env, "GameRenderer.nativeInit(%d, %d, %d)", width, height, renderType);
}
GAME(GameRenderer_nativeRender)(JNIEnv *env, jclass type) { engine_log(env, "GameRenderer.nativeRender()"); }
GAME(GameRenderer_nativeResize)(JNIEnv *env, jclass type, jint width, jint height) {
    engine_log(env, "GameRenderer.nativeResize(%d, %d)", width, height);
}
GAME(GameRenderer_onKeyboardFinish)(JNIEnv *env, jclass type) { engine_log(env, "GameRenderer.onKeyboardFinish()"); }
GAME(GameGLSurfaceView_nativeSetFocus)(JNIEnv *env, jclass type, jint focus) {
    engine_log(env, "GameGLSurfaceView.nativeSetFocus(%d)", focus);
}
GAME(GameGLSurfaceView_nativePause)(JNIEnv *env, jclass type) { engine_log(env, "GameGLSurfaceView.nativePause()"); }
GAME(GameGLSurfaceView_nativeResume)(JNIEnv *env, jclass type) { engine_log(env, "GameGLSurfaceView.nativeResume()"); }
