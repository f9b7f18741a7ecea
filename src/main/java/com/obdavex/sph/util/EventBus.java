/*
 * Singleton bus that carries events from proxy and download threads to UI listeners, always
 * running the listeners on the Swing event thread through invokeLater. Browse, proxy, tip and
 * data-changed events are queued once per publish. Progress events are coalesced per video id:
 * intermediate updates overwrite one another in pendingProgress, and a single scheduled flush
 * delivers the latest one for each id. Terminal statuses skip that batch, go out directly, and
 * mark the id so later flushes drop stale updates for it. Listener lists are copy-on-write, so
 * registering from any thread is allowed while a dispatch is iterating.
 */
package com.obdavex.sph.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** 事件总线：代理/下载 → UI。 */
public final class EventBus {

    public static final EventBus INSTANCE = new EventBus();

    public record BrowseCaptured(String videoId, String title, String author) {}
    public record DownloadProgress(String videoId, String title, String author,
                                   double percentage, long downloaded, long total,
                                   String status, String filePath, String quality) {}
    public record ProxyStatus(boolean running, int port, boolean certInstalled, boolean systemProxy) {}
    public record TipMessage(String message) {}

    private final List<Consumer<BrowseCaptured>> browseListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<DownloadProgress>> progressListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<ProxyStatus>> proxyListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<TipMessage>> tipListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> dataChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * Latest non-terminal progress event per video id, waiting for the next flush; a null id is
     * keyed as "".
     */
    private final Map<String, DownloadProgress> pendingProgress = new ConcurrentHashMap<>();
    /**
     * Ids whose most recent published status was terminal; a flush uses this set to skip their
     * queued updates.
     */
    private final Set<String> terminalProgressIds = ConcurrentHashMap.newKeySet();
    /**
     * Set while a flush is queued, so many rapid publishes schedule only one invokeLater.
     */
    private final AtomicBoolean progressFlushScheduled = new AtomicBoolean(false);

    private EventBus() {}

    public void onBrowse(Consumer<BrowseCaptured> listener) { browseListeners.add(listener); }
    public void onProgress(Consumer<DownloadProgress> listener) { progressListeners.add(listener); }
    public void onProxy(Consumer<ProxyStatus> listener) { proxyListeners.add(listener); }
    public void onTip(Consumer<TipMessage> listener) { tipListeners.add(listener); }
    /** 数据变化回调，listener 在 EDT 上执行 */
    public void onDataChanged(Runnable listener) { dataChangedListeners.add(listener); }

    public void publishBrowse(BrowseCaptured event) { ui(browseListeners, event); }

    public void publishProgress(DownloadProgress event) {
        if (event == null) return;
        // ConcurrentHashMap rejects null keys, so all events without an id share the "" slot and
        // coalesce together.
        String key = event.videoId() == null ? "" : event.videoId();
        // A terminal status clears any queued update for the id and marks it, so an older
        // "downloading" update cannot be flushed after this one has been queued.
        if (isTerminalProgress(event.status())) {
            pendingProgress.remove(key);
            terminalProgressIds.add(key);
            ui(progressListeners, event);
            return;
        }
        // A new non-terminal event, for example a retry after "failed", clears the terminal mark
        // so its updates flow again.
        terminalProgressIds.remove(key);
        pendingProgress.put(key, event);
        // Only the publisher that flips the flag from false to true schedules a flush; the others
        // just overwrite their map entry.
        if (progressFlushScheduled.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(this::flushProgress);
        }
    }

    public void publishProxy(ProxyStatus event) { ui(proxyListeners, event); }
    public void publishTip(String message) { ui(tipListeners, new TipMessage(message)); }

    public void publishDataChanged() {
        SwingUtilities.invokeLater(() -> dataChangedListeners.forEach(Runnable::run));
    }

    private void flushProgress() {
        try {
            List<DownloadProgress> batch = new ArrayList<>(pendingProgress.size());
            pendingProgress.forEach((key, value) -> {
                // The two-argument remove succeeds only if the entry still holds this exact event.
                // If a newer event replaced it meanwhile, the newer one stays in the map for the
                // next flush.
                if (pendingProgress.remove(key, value)) {
                    batch.add(value);
                }
            });
            for (DownloadProgress event : batch) {
                String id = event.videoId() == null ? "" : event.videoId();
                // Drops updates for ids that became terminal after the event was taken into the
                // batch.
                if (terminalProgressIds.contains(id)) continue;
                for (Consumer<DownloadProgress> listener : progressListeners) {
                    listener.accept(event);
                }
            }
        } finally {
            // Cleared in finally so an exception from a listener cannot leave the flag stuck and
            // block all later flushes.
            progressFlushScheduled.set(false);
            // Events put in the map while the flag was still true scheduled nothing, so the flush
            // reschedules itself whenever entries remain.
            if (!pendingProgress.isEmpty() && progressFlushScheduled.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(this::flushProgress);
            }
        }
    }

    /**
     * Matching ignores case, so "Completed" and "DONE" are terminal; null, blank or any other
     * status, such as "downloading", counts as intermediate.
     */
    private static boolean isTerminalProgress(String status) {
        if (status == null || status.isBlank()) return false;
        return switch (status.toLowerCase()) {
            case "completed", "done", "skipped", "failed", "cancelled", "canceled" -> true;
            default -> false;
        };
    }

    /** 在 EDT 上分发事件，保证监听器可直接更新组件 */
    private static <T> void ui(List<Consumer<T>> listeners, T event) {
        SwingUtilities.invokeLater(() -> {
            for (Consumer<T> listener : listeners) {
                listener.accept(event);
            }
        });
    }
}
