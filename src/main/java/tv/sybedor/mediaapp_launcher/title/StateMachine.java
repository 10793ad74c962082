/*
 * Drives a table-based state machine whose events are queued through an Android Handler and then
 * matched against rows added with addState. Each handled event looks up the first row for the
 * current state and event, runs that row's handler, then moves to the row's next state and calls
 * stateChanged when the state differs. Events are ignored until start and after stop, and a
 * current state must be set before events arrive.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class StateMachine<S extends Enum, E extends Enum> {

    private final String TAG = StateMachine.class.getName();

    protected final LogCallback logger = s -> ScreenLog.message("Title", s);

    private S currentState;
    private final List<TableRow> stateTable = new ArrayList<>();
    /**
     * Bound to the looper of the thread that builds the machine, so every event is handled on that
     * thread in the order posted.
     */
    private final MsgHandler<S, E> handler;
    private boolean isStarted = false;

    public StateMachine() {
        handler = new MsgHandler<>(this);
    }

    public void postEvent(E event) {
        Message msg = Message.obtain();
        msg.obj = event;
        // The message code is the enum ordinal, which is what removeEvents matches on to cancel
        // queued copies of an event.
        msg.what = event.ordinal();
        handler.sendMessage(msg);
    }

    public void postEventDelayed(E event, long delay) {
        Message msg = Message.obtain();
        msg.obj = event;
        msg.what = event.ordinal();
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Drops only queued messages still waiting, including delayed ones; an event already being
     * handled is not affected.
     */
    public void removeEvents(E event) {
        handler.removeMessages(event.ordinal());
    }

    public void start() {
        logger.onLog("start");
        isStarted = true;
    }

    public void stop() {
        logger.onLog("stop");
        isStarted = false;
    }

    public void addState(S currentState, E event, S nextState, IEventHandler<E> handler) {
        stateTable.add(new TableRow(currentState, event, nextState, handler));
    }

    public void setCurrentState(S state) {
        currentState = state;
    }

    public void handleEvent(E event) {
        // Events reaching here while stopped are discarded, not kept for later.
        if (event == null || !isStarted) {
            return;
        }

        logger.onLog("currentstate: " + currentState + ", event: " + event);

        TableRow currentRow = null;
        // Rows are searched in insertion order, so the first row added for a state and event pair
        // wins over any later duplicate.
        for(TableRow row: stateTable) {
            if (row.currentState == currentState && row.event == event) {
                logger.onLog("found row: " + row);
                currentRow = row;
                break;
            }
        }

        if (currentRow != null) {
            if (currentRow.handler != null) {
                logger.onLog("start event handler");
                try {
                    currentRow.handler.handleEvent(event);
                } catch (Exception e) {
                    logger.onLog("handler error: " + e);
                }
            } else {
                logger.onLog("state does not have event handler");
            }

            final S newState = currentRow.nextState;
            // The old state is compared with equals, which is why a current state must be set
            // before a matching row is found.
            if (!currentState.equals(newState)) {
                stateChanged(currentState, newState);
            }
            currentState = newState;
        }
    }

    /**
     * Empty hook for subclasses, called before currentState is updated, so currentState still
     * holds the previous state during the call.
     */
    public void stateChanged(S prev, S newState) {
    }

    public interface IEventHandler<E> {
        void handleEvent(E event);
    }

    public class TableRow {
        final S currentState;
        final E event;
        final S nextState;
        final IEventHandler<E> handler;

        public TableRow(S currentState, E event, S nextState, IEventHandler<E> handler) {
            this.currentState = currentState;
            this.event = event;
            this.nextState = nextState;
            this.handler = handler;
        }

        @Override
        public String toString() {
            return "TableRow{" +
                    "currentState=" + currentState +
                    ", event=" + event +
                    ", nextState=" + nextState +
                    ", handler=" + handler +
                    '}';
        }
    }

    private static class MsgHandler<S extends Enum, E extends Enum> extends Handler {
        private final StateMachine<S, E> stateMachine;

        public MsgHandler(StateMachine<S,E> stateMachine) {
            this.stateMachine = stateMachine;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {
                try {
                    // The cast is unchecked, so a wrong event type usually fails later inside
                    // handleEvent rather than at this line.
                    E event = (E) msg.obj;
                    stateMachine.handleEvent(event);
                } catch (ClassCastException ne) {
                    // messages that carry no event are ignored
                }
            }
        }
    }
}
