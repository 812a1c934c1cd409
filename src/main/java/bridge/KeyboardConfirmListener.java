/*
 * On a click from any dialog button, stores the EditText's current text as UTF-8 bytes in
 * Host.keyboardTextBytes; which button was pressed is ignored.
 */
package bridge;

import android.content.DialogInterface;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.lorvolin.ninemm.Host;

public final class KeyboardConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;

    public KeyboardConfirmListener(EditText input) {
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Host.keyboardTextBytes = input.getText().toString().getBytes(StandardCharsets.UTF_8);
    }
}
