/*
 * Publishes several progress events inside a single event-thread task. The listener should see
 * only the latest event for video a, while b's 50% update is dropped and its Completed event is
 * delivered.
 */
package com.obdavex.sph.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.obdavex.sph.util.EventBus.DownloadProgress;

class EventBusTest {

    @Test
    void coalescesProgressPerVideoAndDeliversTerminalEventsAlone() throws Exception {
        List<DownloadProgress> seen = new ArrayList<>();
        EventBus.INSTANCE.onProgress(seen::add);
        DownloadProgress a20 = progress("a", 20, "downloading");
        DownloadProgress bDone = progress("b", 100, "Completed");
        SwingUtilities.invokeAndWait(() -> {
            EventBus.INSTANCE.publishProgress(progress("a", 10, "downloading"));
            EventBus.INSTANCE.publishProgress(a20);
            EventBus.INSTANCE.publishProgress(progress("b", 50, "downloading"));
            EventBus.INSTANCE.publishProgress(bDone);
        });
        // An empty task queued after the publishing runs after any deliveries that it queued, so
        // the list is complete before the assertion.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of(a20, bDone), seen);
    }

    private static DownloadProgress progress(String id, double percentage, String status) {
        return new DownloadProgress(id, "t", "u", percentage, 0, 0, status, null, null);
    }
}
