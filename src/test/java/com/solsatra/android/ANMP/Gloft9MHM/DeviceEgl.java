package com.solsatra.android.ANMP.Gloft9MHM;

import javax.microedition.khronos.egl.EGL10;

/**
 * Loads the device EGL stand-in (stubs/native/gles_jni.c) into the class loader that holds
 * javax.microedition.khronos, which Robolectric leaves outside its sandbox.
 */
public class DeviceEgl {
    static class Library {
        static {
            System.loadLibrary("gles_jni");
        }
    }

    public static void load() throws ClassNotFoundException {
        Class.forName(Library.class.getName(), true, EGL10.class.getClassLoader());
    }
}
