/*
 * Key listener for dialogs that reports every key event as handled, so the dialog ignores Back and
 * all other keys.
 */
package com.solsatra.android.ANMP.Gloft9MHM.installer;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyBlocker implements DialogInterface.OnKeyListener {
	private GameInstaller installer;

	BackKeyBlocker(GameInstaller installer) {
		this.installer = installer;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}
}
