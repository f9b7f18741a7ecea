/*
 * Logback appender that keeps the most recent 2000 log lines in a static buffer and passes each
 * new line to registered listeners, such as a UI log panel. The buffer and listener list are
 * static, so every appender instance shares them. snapshot lets a panel show earlier history
 * before it subscribes.
 */
package com.obdavex.sph.util;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** 捕获日志并推送到 UI 日志面板。 */
public class UiLogAppender extends AppenderBase<ILoggingEvent> {

    public record LogLine(Instant time, String level, String message) {}

    private static final List<Consumer<LogLine>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<LogLine> BUFFER = new CopyOnWriteArrayList<>();
    private static final int MAX = 2000;

    public static void addListener(Consumer<LogLine> listener) { LISTENERS.add(listener); }

    public static List<LogLine> snapshot(int max) {
        List<LogLine> all = List.copyOf(BUFFER);
        int size = all.size();
        if (size == 0 || max <= 0) return List.of();
        int from = Math.max(0, size - max);
        return new ArrayList<>(all.subList(from, size));
    }

    public static void removeListener(Consumer<LogLine> listener) { LISTENERS.remove(listener); }

    @Override
    protected void append(ILoggingEvent event) {
        LogLine line = new LogLine(
                Instant.ofEpochMilli(event.getTimeStamp()),
                event.getLevel().toString(),
                event.getFormattedMessage()
        );
        BUFFER.add(line);
        // Drops the oldest line once the cap is passed; each removal copies the whole array
        // because the list is copy-on-write.
        if (BUFFER.size() > MAX) {
            BUFFER.remove(0);
        }
        for (Consumer<LogLine> listener : LISTENERS) {
            try {
                // Listener exceptions are swallowed so one failing panel neither stops the other
                // listeners nor breaks logging.
                listener.accept(line);
            } catch (Exception ignored) {
            }
        }
    }
}
