/*
 * Reacts to the text dialog closing by any route: it clears Host.keyboardShown and queues
 * HostTaskRunnable type 1 on the surface view.
 */
package bridge;

import android.content.DialogInterface;

import org.lorvolin.ninemm.Host;

public final class DismissHandler implements DialogInterface.OnDismissListener {

    public final Host host;

    public DismissHandler(Host host) {
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Host.keyboardShown = false;
        // Type 1 selects the keyboard-finish branch of HostTaskRunnable, not applyMode.
        host.surfaceView.queueEvent(new HostTaskRunnable(host, 1));
    }
}
