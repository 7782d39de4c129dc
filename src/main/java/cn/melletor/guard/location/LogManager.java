package cn.melletor.guard.location;

import cn.melletor.guard.model.log.LogEntry;
import cn.melletor.guard.model.log.LogEntryType;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the log entries of the running app in the order they were added and tells the listener
 * of each new one.
 */
public class LogManager {

    public interface LogListener {
        void onTripLogUpdated(LogEntry entry);
    }

    private final List<LogEntry> entries = new ArrayList<>();

    private LogListener listener;

    /**
     * The entry is stored before the listener hears of it, so the listener already finds it in
     * getEntries().
     */
    public void addEntry(LogEntry entry) {
        entries.add(entry);
        if (listener != null) {
            listener.onTripLogUpdated(entry);
        }
    }

    /**
     * The live list, not a copy; later additions show up in it.
     */
    public List<LogEntry> getEntries() {
        return entries;
    }

    /**
     * The latest CONNECTED entry, or null when there is none or a DISCONNECTED entry follows it.
     */
    public LogEntry findConnectedEntry() {
        // Scans from the newest entry: [CONNECTED, DISCONNECTED] gives null, and [CONNECTED,
        // other] gives the CONNECTED entry.
        for (int i = entries.size() - 1; i >= 0; i--) {
            LogEntry entry = entries.get(i);
            if (entry.getType() == LogEntryType.DISCONNECTED) {
                return null;
            }
            if (entry.getType() == LogEntryType.CONNECTED) {
                return entry;
            }
        }
        return null;
    }

    /**
     * There is one listener only; a new one replaces the old, and null stops the calls.
     */
    public void setListener(LogListener listener) {
        this.listener = listener;
    }
}
