/*
 * Forwards one pointer event to the native touch method that the Host holds for its action,
 * invoking it on host.activity with x, y and id.
 */
package bridge;

import java.lang.reflect.Method;

import org.lorvolin.ninemm.Host;

public final class InputDispatcher {
    public final Host host;

    public InputDispatcher(Host host) {
        this.host = host;
    }

    // action: 1 = pressed, 2 = moved, anything else = released
    public void dispatch(int action, int x, int y, int id) {
        final Host host = this.host;
        // Events are dropped while the renderer is not ready or after a failure.
        if (!host.rendererReady || host.failed) {
            return;
        }
        try {
            Method method = action == 1 ? host.touchPressedMethod : action == 2 ? host.touchMovedMethod : host.touchReleasedMethod;
            method.invoke(host.activity, x, y, id);
        } catch (Throwable e) {
            host.reportError(e);
        }
    }
}
