/*
 * Runs one of two host actions, chosen by a numeric type. Type 0 calls host.applyMode. Any other
 * value invokes the static GameRenderer.onKeyboardFinish by reflection, and any throwable goes to
 * host.reportError.
 */
package bridge;

import org.lorvolin.ninemm.Host;

public final class HostTaskRunnable implements Runnable {
    public final int type;

    public final Host host;

    public HostTaskRunnable(Host host, int action) {
        this.type = action;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                this.host.applyMode();
                return;
            default:
                try {
                    // The method is invoked statically with no arguments, so it is looked up by
                    // name on each run.
                    Host.findMethod("GameRenderer", "onKeyboardFinish").invoke(null);
                } catch (Throwable t) {
                    this.host.reportError(t);
                }
                return;
        }
    }
}
