/*
 * Tests that log lines reach UiLogAppender listeners through the project's Logback setup, and that
 * the static snapshot returns the newest buffered lines. The first test adds a listener, logs,
 * removes it, then logs again, so a single run covers both delivery and removal. The second test
 * appends from a background thread while the main thread reads.
 */
package com.obdavex.sph.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.obdavex.sph.util.UiLogAppender.LogLine;

class UiLogAppenderTest {

    @Test
    void receivesProgramLogLinesThroughLogbackConfig() {
        // A thread-safe list, because the appender may call the listener on whichever thread does
        // the logging.
        List<LogLine> received = new CopyOnWriteArrayList<>();
        Consumer<LogLine> listener = received::add;
        UiLogAppender.addListener(listener);
        // The {} placeholder is filled in, so the listener gets the formatted text "测试日志 42".
        LoggerFactory.getLogger(UiLogAppenderTest.class).warn("测试日志 {}", 42);
        UiLogAppender.removeListener(listener);
        // This line must not reach the removed listener, but it still enters the shared buffer, so
        // snapshot(2) returns the WARN line and then this one.
        LoggerFactory.getLogger(UiLogAppenderTest.class).info("之后");

        assertEquals(1, received.size());
        assertEquals("WARN", received.get(0).level());
        assertEquals("测试日志 42", received.get(0).message());
        List<LogLine> last = UiLogAppender.snapshot(2);
        assertEquals(List.of(received.get(0).message(), "之后"), last.stream().map(LogLine::message).toList());
        assertEquals(List.of(), UiLogAppender.snapshot(0));
    }

    @Test
    void snapshotWhileFullBufferIsTrimmed() {
        UiLogAppender appender = new UiLogAppender();
        LoggingEvent event = new LoggingEvent();
        event.setLevel(Level.INFO);
        event.setMessage("行");
        // The snapshot is static, so this separate instance writes into the same buffer that the
        // Logback-configured appender uses.
        for (int i = 0; i < 2000; i++) appender.append(event);
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 20000; i++) appender.append(event);
        });
        // Each snapshot(5) taken while the writer keeps trimming the buffer must still hold
        // exactly five lines.
        writer.start();
        while (writer.isAlive()) assertEquals(5, UiLogAppender.snapshot(5).size());
    }
}
