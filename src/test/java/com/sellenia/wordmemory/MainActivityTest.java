/*
 * Checks that the started activity loaded the local page URL and that a BrainWordDocuments
 * setOwner call through the bridge comes back successful, echoing its method name.
 */
package com.sellenia.wordmemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void startsTheBridgeWithThePageAndBrainWordDocuments() throws Exception {
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        JSONObject answer = call("BrainWordDocuments", "setOwner", "{\"owner\":\"user-1\"}");
        assertEquals("setOwner", answer.getString("methodName"));
        assertTrue(answer.getBoolean("success"));
    }
}
