/*
 * Turns touch events on the surface view into entries in host.touchQueue, using surface
 * coordinates and per-pointer state codes. Each entry is four ints: state (0 up, 1 down, 2 move),
 * x, y and pointer id. The touched, touchedX and touchedY arrays track which pointers are down and
 * where. All queue changes happen while holding the queue's monitor.
 */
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
        // MotionEvent actions are mapped to 1 down, 2 move, 3 pointer down, 4 up.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = 1;
                pointerIndex = motionEvent.getActionIndex();
                break;
            case MotionEvent.ACTION_MOVE:
                action = 2;
                pointerIndex = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                action = 3;
                pointerIndex = motionEvent.getActionIndex();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                action = 4;
                pointerIndex = motionEvent.getActionIndex();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel resets the queue and queues nothing.
                host.touchQueue.reset();
                return true;
            default:
                return true;
        }
        pointers:
        for (int index = 0; index < motionEvent.getPointerCount(); index++) {
            // Move events carry every pointer, while the other actions apply only to the pointer
            // at the action index.
            if (action == 2 || index == pointerIndex) {
                // Scales view pixels to the surface size. For example, x 540 in a 1080-wide view
                // with surfaceWidth 1280 gives 640. Math.max keeps a zero view width from being
                // used as a divisor.
                int x = Math.round(
                        motionEvent.getX(index) * host.surfaceWidth
                                / Math.max(1, host.surfaceView.getWidth()));
                int y = Math.round(
                        motionEvent.getY(index) * host.surfaceHeight
                                / Math.max(1, host.surfaceView.getHeight()));
                EventQueue queue = host.touchQueue;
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
                int id = motionEvent.getPointerId(index);
                synchronized (queue) {
                    // Ids must fit the 32-slot tracking arrays. Moves and ups are accepted only
                    // for a pointer already marked down, so an up with no matching down is
                    // dropped.
                    if (id >= 0 && id < 32 && state >= 0 && state <= 2 && (state == 1 || queue.touched[id])) {
                        if (state == 2) {
                            // Coalesce with a pending move of the same pointer
                            for (int q = queue.count - 1; q >= 0; --q) {
                                int l = q * 4;
                                if (queue.events[l] != 2) break;
                                if (queue.events[l + 3] == id) {

                                    queue.events[l + 1] = x;
                                    queue.events[l + 2] = y;
                                    queue.touchedX[id] = x;
                                    queue.touchedY[id] = y;

                                    // Once merged, the pointer is finished and the loop goes on to
                                    // the next pointer without queueing a new entry.
                                    continue pointers;
                                }
                            }
                        }

                        // When all 256 slots are full, the queue is restarted with a -1 marker
                        // followed by a down entry for each pointer still held, at its last
                        // position. That lets the reader rebuild its pointer state without losing
                        // contacts.
                        if (queue.count == 256) {
                            queue.count = 0;
                            queue.push(-1, 0, 0, 0);
                            for (int q = 0; q < 32; ++q) {
                                if (queue.touched[q]) {
                                    queue.push(1, queue.touchedX[q], queue.touchedY[q], q);
                                }
                            }
                        }
                        queue.push(state, x, y, id);
                        // An up clears the pointer's touched flag. A down or move sets it.
                        queue.touched[id] = state != 0;
                        queue.touchedX[id] = x;
                        queue.touchedY[id] = y;
                    }
                }

            }
        }
        // Returning true claims the whole gesture even when nothing was queued.
        return true;
    }

}
