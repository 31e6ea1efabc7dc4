/*
 * The test checks that DeviceLogProcess.logDeviceStatus polls getDeviceStatus from a WifiDFU
 * subclass fed by a queue, turns each 4-byte reply into counters on one metric event, drops
 * replies of other lengths, and stops polling on an empty reply. In the expected counters, each
 * byte other than 0x00 or 0xFF yields a name made of its index and hex value: the first reply
 * gives Pepper_Log_1_1A and Pepper_Log_3_03, and the third gives Pepper_Log_0_05.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceLogProcessTest {

    @Test
    public void saltStatusRepliesBecomePepperCounters() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayDeque<byte[]> replies = new ArrayDeque<>(Arrays.asList(
                new byte[] {0x00, 0x1A, (byte) 0xFF, 0x03},
                new byte[] {0x05, 0x06, 0x07},
                new byte[] {0x05, 0x00, 0x00, 0x00},
                new byte[0],
                new byte[] {0x09, 0x00, 0x00, 0x00}));
        DFU dfu = new WifiDFU("00:11:22:33:44:55") {
            @Override
            public byte[] getDeviceStatus() {
                // poll returns null once the queue is empty, but the empty reply ends polling
                // before that happens.
                return replies.poll();
            }
        };
        DeviceType salt = new DeviceType("SALT", "salt_(\\d+)", "salt_(\\d+)", 0, 0f, 0f, 0, false, (byte) 0,
                new byte[4], DeviceType.TYPE_SALT, DeviceType.AMAZON_VID, DeviceType.SALT_PID, WifiDFU.class, 0,
                DeviceType.MIN_VERSION_NOT_SET_FOR_DYNAMIC_DATA_BLOCK_SIZE, false);
        AndroidMetricsFactoryImpl metrics = AndroidMetricsFactoryImpl.getInstance(context);
        // The metrics factory is shared across the run, so only events recorded after this count
        // are checked.
        int before = metrics.getRecordedEvents().size();

        new DeviceLogProcess(context).logDeviceStatus(dfu, 10, salt);

        // The 3-byte reply is dropped, the empty reply ends polling before the last one.
        List<MetricEvent> recorded = metrics.getRecordedEvents();
        recorded = recorded.subList(before, recorded.size());
        assertEquals(2, recorded.size());
        // Both recorded entries are the same event object, so the counters from every reply add up
        // on one event.
        assertSame(recorded.get(0), recorded.get(1));
        assertEquals("RemoteDeviceLog", recorded.get(0).getSource());
        Map<String, Double> expected = new LinkedHashMap<>();
        expected.put("Pepper_Log_1_1A", 1.0);
        expected.put("Pepper_Log_3_03", 1.0);
        expected.put("Pepper_Log_0_05", 1.0);
        assertEquals(expected, recorded.get(0).getCounters());
        // Only the 0x09 reply is left unread, which shows that polling stopped at the empty reply.
        assertEquals(1, replies.size());
    }
}
