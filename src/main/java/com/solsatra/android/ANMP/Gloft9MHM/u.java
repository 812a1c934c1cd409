package com.solsatra.android.ANMP.Gloft9MHM;

import android.content.Context;

/**
 * The game's keyboard helper. The text entry itself runs through GameRenderer.setKeyboard.
 */
class u {
  u(Context context, GameGLSurfaceView view) {
  }
}
