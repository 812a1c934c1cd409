package com.solsatra.android.ANMP.Gloft9MHM.GLUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class Encrypter {
  // The URL-safe Base64 form that enc=1 announces. No key or cipher is applied.
  public static String crypt(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }
}
