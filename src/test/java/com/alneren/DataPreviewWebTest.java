package com.alneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DataPreview's endpoints at /alneren, through HTTP. */
class DataPreviewWebTest extends WebTestSupport {

    @BeforeAll
    static void startFront() throws Exception {
        start(DataBuilderJobTest.sheets(DataBuilderJobTest.fileSheet("Sales", "in/sales.csv")));
    }

    @Test
    void apiJsonDescribesLicenceAndResources() throws Exception {
        JSONObject api = JSONObject.fromObject(get("alneren/api/json", "bob").body());
        assertEquals("Unlicensed", api.getJSONObject("license").getString("licensee"));
        assertTrue(api.getJSONObject("license").getBoolean("expired"));
        assertEquals("[\"data\"]", api.getJSONArray("fileLocations").toString());
        assertTrue(api.getBoolean("loggedIn"));
    }

    @Test
    void adminEndpointsRefuseOthers() throws Exception {
        assertEquals(401, get("alneren/api/json", "nobody").statusCode());
        assertEquals(403, get("alneren/notificationConfig", "bob").statusCode());
        assertEquals(200, get("alneren/notificationConfig", "alice").statusCode());
    }
}
