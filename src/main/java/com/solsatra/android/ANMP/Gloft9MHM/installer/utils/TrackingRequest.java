/*
 * Sends one GET to a tracking address made from Tracking.buildURL(Tracking.baseUrl), the given
 * query suffix, an optional check flag and "&enc=1". It runs as a Runnable so it can go on its own
 * thread. The response code is read only so that the request completes; an unknown host is ignored
 * silently and any other exception is printed.
 */
package com.solsatra.android.ANMP.Gloft9MHM.installer.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class TrackingRequest implements Runnable {
   private String url = null;
   private int checkMode = 0;

   TrackingRequest(String url, int checkMode) {
      this.url = url;
      this.checkMode = checkMode;
   }

   @Override
   public final void run() {
      try {
         try {
            String requestUrl;
            // checkMode 1 or 2 appends "&check=1" or "&check=2"; any other value, including the
            // default 0, appends nothing.
            switch(this.checkMode) {
            case 1:
               requestUrl = Tracking.buildURL(Tracking.baseUrl) + this.url + "&check=1";
               break;
            case 2:
               requestUrl = Tracking.buildURL(Tracking.baseUrl) + this.url + "&check=2";
               break;
            default:
               requestUrl = Tracking.buildURL(Tracking.baseUrl) + this.url;
            }

            requestUrl = requestUrl + "&enc=1";
            HttpURLConnection connection = (HttpURLConnection)(new URL(requestUrl)).openConnection();
            connection.setConnectTimeout(Tracking.connectTimeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            connection.getResponseCode();
         } catch (UnknownHostException e) {
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
