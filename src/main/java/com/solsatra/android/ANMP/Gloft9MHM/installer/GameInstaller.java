package com.solsatra.android.ANMP.Gloft9MHM.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.solsatra.android.ANMP.Gloft9MHM.GLGame;
import com.solsatra.android.ANMP.Gloft9MHM.R;

import java.util.ArrayList;

/**
 * The launcher. It checks the licence, then starts the game from the installer that passed the
 * check. The game data comes bundled, so the screens download nothing.
 */
public class GameInstaller extends Activity {
	// A plain setting; #GAME#, #LANG# and #ID# are filled by LayoutInitializer
	public static String INSTALLER_ADS_URL = "http://ads.invalid/installer?game=#GAME#&lang=#LANG#&id=#ID#";
	public static int m_iRealRequiredSize = 0;
	private static GameInstaller checkedInstaller = null;

	int previousLayout = 0;
	int currentLayout = 0;
	int downloadMode = 0;
	int connectionType = 0;
	int stateCode = 0;
	int requiredSpace = 0;
	int availableSpace = 0;
	ArrayList<String> filesToVerify = new ArrayList<String>();
	int totalDownloadSize = 0;
	boolean waitingForLaunch = false;
	String licenseMessage = null;
	boolean useLicenseFailedDialog = false;
	private ArrayList<Button> buttons = new ArrayList<Button>();
	// Every screen button closes the installer: nothing is downloaded, and the game starts only
	// through the licence check.
	View.OnClickListener buttonClickListener = view -> finish();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		licenseMessage = getString(R.string.LICENSE_MESSAGE);
		new LicenseChecker().checkAccess(new LicenseResultHandler(this));
	}

	// Shows a layout through LayoutInitializer on the UI thread.
	void setLayout(int layoutId) {
		buttons.clear();
		runOnUiThread(new LayoutInitializer(this, layoutId, this));
	}

	ArrayList<Button> getButtons() {
		return buttons;
	}

	String getString(int resId, Context context) {
		return context.getString(resId);
	}

	String formatString(int resId, String placeholder, String value) {
		return formatString(getString(resId), placeholder, value);
	}

	// A null placeholder means the one the size messages use.
	String formatString(String text, String placeholder, String value) {
		return text.replace(placeholder != null ? placeholder : "{SIZE}", value);
	}

	// 0: no external storage, 1: less space available than required
	boolean hasStorageIssue(int issue) {
		if (issue == 0) {
			return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}
		return availableSpace < requiredSpace;
	}

	void onError(int code) {
		Toast.makeText(this, getString(R.string.INSTALLER_ERROR, code), Toast.LENGTH_LONG).show();
	}

	static void onLicenseChecked(GameInstaller installer) {
		checkedInstaller = installer;
	}

	static void nativeStart() {
		GameInstaller installer = checkedInstaller;
		installer.startActivity(new Intent(installer, GLGame.class));
		installer.finish();
	}

	// 0: licence refused, 1: licence check failed, 2: not licensed, leading to the licence info.
	// No key dismisses them.
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setOnKeyListener(new BackKeyBlocker(this));
		switch (id) {
		case 0:
			builder.setMessage(R.string.LICENSE_REFUSED).setPositiveButton(R.string.EXIT, (dialog, which) -> finish());
			break;
		case 2:
			builder.setMessage(R.string.LICENSE_NOT_LICENSED).setPositiveButton(R.string.MORE_INFO,
					(dialog, which) -> setLayout(R.layout.gi_layout_license_info));
			break;
		default:
			builder.setMessage(R.string.LICENSE_CHECK_FAILED).setPositiveButton(R.string.EXIT, (dialog, which) -> finish());
		}
		return builder.create();
	}
}
