/*
 * Checks that HockeyAppAnalytics.sendEvent hands an event to MetricsManager. After registering
 * MetricsManager with an app identifier, the test sends an event and reads the private getChannel
 * method and the channel's mQueue field by reflection. It then waits until the queued items
 * mention the event, failing with the queue's contents if they never do.
 */
package com.lorvirix.axon.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.hockeyapp.android.metrics.MetricsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HockeyAppAnalyticsTest {

    /** The event is queued in MetricsManager's channel, the step before HockeyApp's sender. */
    @Test
    public void eventReachesMetricsManager() throws Exception {
        MetricsManager.register(RuntimeEnvironment.getApplication(), "0123456789abcdef0123456789abcdef");
        new HockeyAppAnalytics().sendEvent("GFitUploaderDelegateIndexException", "BufferSize: 1, NextSample: 0");

        Method getChannel = MetricsManager.class.getDeclaredMethod("getChannel");
        getChannel.setAccessible(true);
        Object channel = getChannel.invoke(null);
        Field queueField = channel.getClass().getDeclaredField("mQueue");
        queueField.setAccessible(true);
        List<?> queue = (List<?>) queueField.get(channel);
        // Polls up to 50 times at 100 ms, about five seconds in all, for the event to reach the
        // queue before the assertion.
        for (int i = 0; i < 50 && !queue.toString().contains("GFitUploaderDelegateIndexException"); i++) {
            Thread.sleep(100);
        }
        assertTrue(queue.toString(), queue.toString().contains("BufferSize: 1, NextSample: 0"));
    }
}
