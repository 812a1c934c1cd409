/*
 * Buffers pointer events from one thread and replays them to an InputDispatcher in flush, keeping
 * per-id held state so that a press is matched by a release. Producers call push or reset. reset
 * and the snapshot step of flush lock on the queue, then flush dispatches from the copy without
 * the lock, so new events can be queued meanwhile.
 */
package bridge;

import java.util.Arrays;

/**
 * Each event takes four ints: value, x, y and pointer id. So 1024 ints hold 256 events. Ids must
 * be 0 to 31.
 */
public final class EventQueue {
    public final int[] events = new int[1024];
    public final int[] copy = new int[1024];
    public final boolean[] touched = new boolean[32];
    public final boolean[] active = new boolean[32];
    public final int[] touchedX = new int[32];
    public final int[] touchedY = new int[32];
    public final int[] lastX = new int[32];
    public final int[] lastY = new int[32];
    public int count;

    public final void push(int value, int x, int y, int id) {
        // Slot n starts at int n*4, and count is the number of events queued since the last flush.
        int offset = count++ * 4;
        int[] buffer = events;
        buffer[offset] = value;
        buffer[offset + 1] = x;
        buffer[offset + 2] = y;
        buffer[offset + 3] = id;
    }

    public final synchronized void reset() {
        // A full queue is emptied so the marker below has room, which drops whatever was still
        // queued.
        if (count == 256) {
            count = 0;
        }
        push(-1, 0, 0, 0);
        Arrays.fill(touched, false);
    }

    public final void flush(InputDispatcher dispatcher) {
        int length;
        synchronized (this) {
            length = count;
            System.arraycopy(events, 0, copy, 0, length * 4);
            count = 0;
        }
        for (int index = 0; index < length; index++) {
            int offset = index * 4;
            int value = copy[offset];
            int x = copy[offset + 1];
            int y = copy[offset + 2];
            int id = copy[offset + 3];
            if (value == -1) {
                // Reset marker: release every pointer that is still held
                for (int item = 0; item < 32; item++) {
                    if (active[item]) {
                        dispatcher.dispatch(0, lastX[item], lastY[item], item);
                        active[item] = false;
                    }
                }
            } else {
                // A new press first releases a pointer still held under the same id
                if (value == 1 && active[id]) {
                    dispatcher.dispatch(0, lastX[id], lastY[id], id);
                    active[id] = false;
                }
                // Moves and releases for an id that is not currently held are dropped.
                if (value != 1 && !active[id]) {
                    continue;
                }
                dispatcher.dispatch(value, x, y, id);
                // A move (2) keeps the pointer held and 0 clears it; e.g. a press at (10,20) then
                // a move to (15,25) on id 3 leaves lastX[3]=15 and lastY[3]=25, where a later
                // reset marker releases it.
                active[id] = value != 0;
                lastX[id] = x;
                lastY[id] = y;
            }
        }
    }
}
