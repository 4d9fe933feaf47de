/*
 * Checks Event's span bookkeeping: spans are started and ended by name and type, found, removed,
 * written to JSON in start order, and capped in number.
 */
package com.aliyun.emas.apm.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    @Test
    public void spansStartEndFindRemoveAndGiveTheirJsonInStartOrder() throws Exception {
        // An empty anonymous subclass is enough to create an Event here.
        Event event = new Event("page") {
        };
        event.startSpan("load", 10);
        // A second start of a running builtin span is ignored, so load keeps startTime 10.
        event.startSpan("load", 11);
        event.endSpan("load", 20);
        // For a builtin span the first end stays, 20, while for the custom net span the last end,
        // 18, is kept.
        event.endSpan("load", 30);
        event.startSpan("net", "custom", 12);
        event.endSpan("net", "custom", 15);
        event.endSpan("net", "custom", 18);
        event.startSpan("gone", 13);
        assertNotNull(event.findSpan("gone", Event.TYPE_BUILTIN));
        // Lookup matches on both name and type, so the custom net span is not found as builtin.
        assertNull(event.findSpan("net", Event.TYPE_BUILTIN));
        event.removeSpan("gone", Event.TYPE_BUILTIN);
        assertNull(event.findSpan("gone", Event.TYPE_BUILTIN));
        event.startSpan("again", 14);

        JSONArray spans = event.toJson().getJSONArray("subtraces");
        // load, net and again remain; gone was removed.
        assertEquals(3, spans.length());
        JSONObject load = spans.getJSONObject(0);
        assertEquals(10, load.getLong("startTime"));
        assertEquals(20, load.getLong("endTime"));
        assertFalse(load.has("attributes"));
        JSONObject net = spans.getJSONObject(1);
        assertEquals(18, net.getLong("endTime"));
        // Ending the custom span recorded the ending thread's name as an attribute.
        assertEquals(Thread.currentThread().getName(), net.getJSONObject("attributes").getString("endThread"));
        assertEquals("again", spans.getJSONObject(2).getString("name"));

        for (int i = 0; i < 200; i++) {
            event.startSpan("s" + i, i);
        }
        // 203 spans were started in all, but the JSON holds at most 128.
        assertEquals(128, event.toJson().getJSONArray("subtraces").length());
    }
}
