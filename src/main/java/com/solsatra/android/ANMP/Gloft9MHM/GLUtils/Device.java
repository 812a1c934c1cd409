package com.solsatra.android.ANMP.Gloft9MHM.GLUtils;

import android.os.Build;

public final class Device {
  // Needs no context: the id comes from the build's serial.
  public static String getDeviceId() {
    return Build.SERIAL;
  }
}
