package com.solsatra.android.ANMP.Gloft9MHM.installer;

import com.android.vending.licensing.LicenseCheckerCallback;

final class LicenseResultHandler implements LicenseCheckerCallback {
	private GameInstaller installer;

	LicenseResultHandler(GameInstaller installer) {
		this.installer = installer;
	}

	// Starts the game unless the activity is already finishing.
	@Override
	public final void a() {
		// After the activity starts finishing, nothing here touches it: no start and no dialog.
		if (!installer.isFinishing()) {
            // Every callback calls onLicenseChecked before it starts the game or shows a dialog.
            GameInstaller.onLicenseChecked(installer);
            GameInstaller.nativeStart();
		}
	}

	// Shows dialog 2 or dialog 0 depending on the installer's flag, unless the activity is finishing.
	@Override
	public final void b() {
		if (!installer.isFinishing()) {
			if (!installer.useLicenseFailedDialog) {
                GameInstaller.onLicenseChecked(installer);
				installer.showDialog(2);
			} else {
                GameInstaller.onLicenseChecked(installer);
				installer.showDialog(0);
			}
		}
	}

	// Shows dialog 1.
	@Override
	public final void c() {
        // This callback has no isFinishing guard, unlike a() and b().
        GameInstaller.onLicenseChecked(installer);
		installer.showDialog(1);
	}
}
