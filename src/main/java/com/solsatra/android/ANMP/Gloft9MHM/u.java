package com.solsatra.android.ANMP.Gloft9MHM;

import android.content.Context;

/**
 * The game's keyboard helper. The text entry itself runs through GameRenderer.setKeyboard.
 */
class u {
  final Context context;
  final GameGLSurfaceView view;

  u(Context context, GameGLSurfaceView view) {
    this.context = context;
    this.view = view;
  }
}
