package bridge;

import java.lang.reflect.Method;

import org.lorvolin.ninemm.Host;

public final class ReflectiveInvokeRunnable implements Runnable {

    public final boolean enabled;

    public final Host host;

    public final int value;

    public ReflectiveInvokeRunnable(boolean enabled, Host host, int value) {
        this.enabled = enabled;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void run() {
        Method method;
        int value = this.value;
        boolean enabled = this.enabled;
        Host host = this.host;
        try {
            // True selects pauseMethod and false selects resumeMethod. Each is invoked statically
            // with value. Any failure, including a null method, goes to reportError.
            if (enabled) {
                method = host.pauseMethod;
            } else {
                method = host.resumeMethod;
            }
            method.invoke(null, Integer.valueOf(value));
        } catch (Throwable t) {
            host.reportError(t);
        }
    }
}
