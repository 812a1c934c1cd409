/*
 * Updates the Host's status text when run: mode 0 only replaces the text, and any other mode also
 * makes the view visible before setting it.
 */
package bridge;

import android.view.View;

import org.lorvolin.ninemm.Host;

public final class TextUpdater implements Runnable {
    public final int mode;
    public final Host host;
    public final String text;

    public TextUpdater(int mode, String text, Host host) {
        this.mode = mode;
        this.host = host;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                this.host.statusText.setText(text);
                return;
            default: {
                Host host = this.host;
                host.statusText.setVisibility(View.VISIBLE);
                host.statusText.setText(text);
                return;
            }
        }
    }
}
