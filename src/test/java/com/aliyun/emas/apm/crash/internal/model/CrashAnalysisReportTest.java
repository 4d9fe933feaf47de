/*
 * Checks the JSON that a CrashAnalysisReport built through its builders becomes when encoded by
 * the Firebase JSON data encoder with null values ignored. The report is built whole, then given
 * session-end fields and a user through its with methods, and the test reads each part back by its
 * field name.
 */
package com.aliyun.emas.apm.crash.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashAnalysisReportTest {
    @Test
    public void theReportEncodesToJsonWithItsFieldNames() throws Exception {
        CrashAnalysisReport report = CrashAnalysisReport.builder()
                .setApp(CrashAnalysisReport.App.builder().setDebuggable(false).setName("app").setVersion("1.0")
                        .setBuild("7").build())
                .setDevice(CrashAnalysisReport.Device.builder().setModelClass("c").setResolution("1080*1920")
                        .setOs("Android").setArch(9).setModel("m").setBrand("b").setCores(8).setManufacturer("f")
                        .setRam(4096).setDiskSpace(8192).setLanguage("en").setSimulator(true).setJailbroken(false)
                        .setState(0).setVersion("15").build())
                .setEventId("crash").setPlatform("android").setProtocolVersion("1.0").setSampleRate(0.5)
                .setSdk(CrashAnalysisReport.Sdk.builder().setName("apm").setVersion("1.9.0").build())
                .setSessionId("s1").setUtdid("d1").setUuid("u1")
                .setPayload(CrashAnalysisReport.Session.builder().setIdentifier("s1").setStartedAt(5).build())
                .build()
                .withSessionEndFields(9, true)
                .withUser("42", null);

        JSONObject json = new JSONObject(new JsonDataEncoderBuilder().ignoreNullValues(true).build().encode(report));
        assertEquals("crash", json.getString("eventId"));
        assertEquals(0.5, json.getDouble("sampleRate"), 0);
        assertEquals("7", json.getJSONObject("app").getString("build"));
        assertTrue(json.getJSONObject("device").getBoolean("simulator"));
        assertEquals(9, json.getJSONObject("device").getInt("arch"));
        assertEquals("42", json.getJSONObject("user").getString("id"));
        assertFalse(json.getJSONObject("user").has("nick"));
        // type and network were never set, so with nulls ignored neither key is written.
        assertFalse(json.has("type"));
        JSONObject session = json.getJSONObject("payload");
        // The identifier s1 is written in Base64, so it is decoded before the comparison.
        assertEquals("s1", new String(Base64.getDecoder().decode(session.getString("identifier")), "UTF-8"));
        assertTrue(session.getBoolean("crashed"));
        assertEquals(9, session.getLong("endedAt"));
        assertFalse(json.has("network"));
    }
}
