/* Stand-in for the device's EGL behind javax.microedition.khronos.egl (Android's EGLImpl natives),
 * which Robolectric lacks: no context is ever current, so there is no display or surface and
 * nothing to swap. Only the natives that the project reaches are here. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass type) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass type) {
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglGetCurrentDisplay(JNIEnv *env, jobject egl) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglGetCurrentSurface(JNIEnv *env, jobject egl,
        jint readDraw) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglSwapBuffers(JNIEnv *env, jobject egl,
        jobject display, jobject surface) {
    return JNI_FALSE;
}
