package com.solsatra.android.ANMP.Gloft9MHM.installer.utils;

public final class Tracking {
   // Plain settings; a run points baseUrl at its own server.
   public static String baseUrl = "http://tracking.invalid/hit";
   public static int connectTimeout = 10000;

   // Opens the query on the base URL with the game's code; hits add their own parameters.
   public static String buildURL(String base) {
      return base + (base.indexOf('?') < 0 ? "?" : "&") + "game=9MHM";
   }
}
