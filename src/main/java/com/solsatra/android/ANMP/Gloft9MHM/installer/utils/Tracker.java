/*
 * Reports an unsupported device by sending one tracking hit that carries the build serial in
 * URL-safe Base64.
 */
package com.solsatra.android.ANMP.Gloft9MHM.installer.utils;

import com.solsatra.android.ANMP.Gloft9MHM.GLUtils.Device;
import com.solsatra.android.ANMP.Gloft9MHM.GLUtils.Encrypter;

public final class Tracker {
   // Sends the device-not-supported hit on its own thread.
   public static void UnsupportedDeviceTracker() {
      new Thread(new TrackingRequest("&event=MKP_DEVICE_NOT_SUPPORTED&d=" + Encrypter.crypt(Device.getDeviceId()), 0)).start();
   }
}
