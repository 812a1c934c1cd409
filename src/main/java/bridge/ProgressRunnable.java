/*
 * Writes the given install percentage into host.statusText. GameDataInstaller posts it through
 * runOnUiThread.
 */
package bridge;

import org.lorvolin.ninemm.Host;

public final class ProgressRunnable implements Runnable {

    public final int percent;

    public final Host host;

    public ProgressRunnable(Host host, int progress) {
        this.percent = progress;
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.statusText.setText("GAMEPORT.EXAMPLE\nPreparing game files: " + this.percent + "%");
    }
}
