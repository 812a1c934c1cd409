package bridge;

import java.lang.reflect.Method;

import org.lorvolin.ninemm.Host;

public final class ReflectiveInvokeRunnable implements Runnable {

    public final boolean down;

    public final Host host;

    public final int value;

    public ReflectiveInvokeRunnable(boolean down, Host host, int value) {
        this.down = down;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void run() {
        Method method;
        try {
            // True selects keyDownMethod and false selects keyUpMethod. Each is invoked statically
            // with value. Any failure, including a null method, goes to reportError.
            if (down) {
                method = host.keyDownMethod;
            } else {
                method = host.keyUpMethod;
            }
            method.invoke(null, value);
        } catch (Throwable t) {
            host.reportError(t);
        }
    }
}
