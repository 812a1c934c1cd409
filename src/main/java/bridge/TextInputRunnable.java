/*
 * Manages the single text-entry dialog held in host.dialog. It always closes any dialog already
 * open. A nonzero mode then builds a one-line dialog seeded with text, records its starting UTF-8
 * bytes and sets keyboardShown. Mode 0 instead asks the input method manager to hide the soft
 * keyboard for the surface view.
 */
package bridge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.lorvolin.ninemm.Host;

public final class TextInputRunnable implements Runnable {

    public final int mode;

    public final String text;

    public final Host host;

    public TextInputRunnable(int mode, String text, Host host) {
        this.host = host;
        this.mode = mode;
        this.text = text;
    }

    @Override
    public final void run() {
        Host host = this.host;
        int mode = this.mode;
        String text = this.text;
        Dialog dialog = host.dialog;
        if (dialog != null) {
            // Detaching the listener first means closing the old dialog here does not run
            // DismissHandler, so no keyboard-finish task is queued for it.
            dialog.setOnDismissListener(null);
            host.dialog.dismiss();
            host.dialog = null;
        }

        // Cleared on both paths. Only the dialog path sets it again, once the new dialog is built.
        Host.keyboardShown = false;
        // Any nonzero mode shows the dialog, and only 0 takes the hide path below.
        if (mode != 0) {
            EditText editText = new EditText(host.activity);
            editText.setSingleLine(true);
            // A null text is treated as empty.
            editText.setText(text != null ? text : "");

            // keyboardTextBytes starts as the initial text in UTF-8, before the user edits anything.
            Host.keyboardTextBytes = editText.getText().toString().getBytes(StandardCharsets.UTF_8);
            host.dialog =
                    new AlertDialog.Builder(host.activity)
                            .setView(editText)
                            .setPositiveButton(android.R.string.ok, new KeyboardConfirmListener(editText))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
            // Cancel has no listener, but any dismissal still runs DismissHandler, which clears
            // keyboardShown.
            host.dialog.setOnDismissListener(new DismissHandler(host));
            // Set only after the dismiss listener is attached, so closing the dialog later always
            // resets it.
            Host.keyboardShown = true;
            // The keyboard opens with the dialog.
            host.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            host.dialog.show();
            // Focus is requested after show so the single-line field receives the keyboard input.
            editText.requestFocus();
            return;
        }
        // getSystemService may return null, and in that case the hide request is skipped.
        InputMethodManager inputMethodManager =
                (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(host.surfaceView.getWindowToken(), 0);
        }
    }

}
