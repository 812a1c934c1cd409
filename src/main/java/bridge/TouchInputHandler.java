package bridge;

import android.view.MotionEvent;
import android.view.View;

import org.lorvolin.ninemm.Host;

public final class TouchInputHandler implements View.OnTouchListener {

    public final Host host;

    public TouchInputHandler(Host host) {
        this.host = host;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int state;
        int action;
        int pointerIndex;
        Host host = this.host;
        // Touches are always consumed, but events are queued only while the game is active and
        // failed is not set.
        if (!host.active || host.failed) {
            return true;
        }
        // MotionEvent codes: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6 pointer up. They
        // are mapped to 1 down, 2 move, 3 pointer down, 4 up.
        switch (motionEvent.getActionMasked()) {
            case 0:
                action = 1;
                pointerIndex = motionEvent.getActionIndex();
                break;
            case 2:
                action = 2;
                // A move reports every pointer. Other actions report only the pointer at
                // pointerIndex.
                pointerIndex = -1;
                break;
            case 5:
                action = 3;
                pointerIndex = motionEvent.getActionIndex();
                break;
            case 1:
            case 6:
                action = 4;
                pointerIndex = motionEvent.getActionIndex();
                break;
            case 3:
                // Cancel pushes no event and resets the queue instead.
                host.touchQueue.reset();
                return true;
            default:
                return true;
        }
        pointers:
        for (int index = 0; index < motionEvent.getPointerCount(); index++) {
            if (action == 2 || index == pointerIndex) {
                // Scales view coordinates to surface coordinates. For example, x=540 in a
                // 1080-wide view with surfaceWidth 800 gives 400. Math.max avoids dividing by zero
                // before layout.
                int width = Math.round(
                        (((float) motionEvent.getX(index)) * this.host.surfaceWidth)
                                / ((float) Math.max(1, this.host.surfaceView.getWidth())));
                int height = Math.round(
                        (((float) motionEvent.getY(index)) * this.host.surfaceHeight)
                                / ((float) Math.max(1, this.host.surfaceView.getHeight())));
                Host target = this.host;
                EventQueue evdevPoint = target.touchQueue;
                switch (action) {
                    case 1:
                    case 3:
                        state = 1;
                        break;
                    case 2:
                        state = 2;
                        break;
                    default:
                        state = 0;
                        break;
                }
                int p = motionEvent.getPointerId(index);
                synchronized (evdevPoint) {
                    // Only pointer ids 0–31 are kept. A move or up is dropped for a pointer that
                    // is not currently down.
                    if (p >= 0 && p < 32 && state >= 0 && state <= 2 && (state == 1 || evdevPoint.touched[p])) {
                        if (state == 2) {
                            // Coalesce with a pending move of the same pointer
                            for (int q = evdevPoint.count - 1; q >= 0; --q) {
                                int l = q * 4;
                                if (evdevPoint.events[l] != 2) break;
                                if (evdevPoint.events[l + 3] == p) {

                                    evdevPoint.events[l + 1] = width;
                                    evdevPoint.events[l + 2] = height;
                                    evdevPoint.lastValues[p] = width;
                                    evdevPoint.lastFlags[p] = height;

                                    continue pointers;
                                }
                            }
                        }

                        // When the 256-record queue is full it is restarted. A -1 marker goes
                        // first, then a down for each pointer still held at its last position, so
                        // the state can be rebuilt.
                        if (evdevPoint.count == 256) {
                            evdevPoint.count = 0;
                            evdevPoint.push(-1, 0, 0, 0);
                            for (int q = 0; q < 32; ++q) {
                                if (evdevPoint.touched[q]) {
                                    evdevPoint.push(1, evdevPoint.lastValues[q], evdevPoint.lastFlags[q], q);
                                }
                            }
                        }
                        evdevPoint.push(state, width, height, p);
                        // An up (state 0) clears the pointer's touched flag.
                        evdevPoint.touched[p] = state != 0;
                        evdevPoint.lastValues[p] = width;
                        evdevPoint.lastFlags[p] = height;
                    }
                }

            }
        }
        return true;
    }

}
