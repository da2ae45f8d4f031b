/*
 * Checks that a completion listener set on ActivityCallback is deferred and runs once: two
 * dispatches finish the activity at once, the listener waits for the main looper, then runs a
 * single time and leaves no callback registered.
 */
package com.dormetia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityCallbackTest {

    @Test
    public void aRegisteredCompletionRunsOnceAfterTheActivityFinishes() {
        // A one-element array lets the anonymous listener change a count that the test reads
        // afterwards.
        final int[] runs = new int[1];
        ActivityCallback.setListener(new ActivityCallback.Callback(ActivityCallback.CallbackType.completion) {
            @Override
            public void completion() {
                runs[0]++;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ActivityCallback.dispatchCompletion(activity);
        ActivityCallback.dispatchCompletion(activity);
        assertTrue(activity.isFinishing());
        assertEquals(0, runs[0]);

        // Advancing the main looper by 500 ms lets the deferred work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, runs[0]);
        assertTrue(!ActivityCallback.hasCompletionCallback());
    }
}
