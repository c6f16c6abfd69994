/*
 * Tests the upgrade endpoints of mdbSetting.do on an MC that is set up anew before each test:
 * patch info, validation, a run started by showExecution and polled until SUCCESS, its logs,
 * cancelling, error messages, the self-update pages and the version gate on index.html. The gate
 * is steered through the rows of T_MC_DATACENTERVERSIONS in the mc_update database. Every setup,
 * and every change the gate makes, is followed by type=finish before the result is read.
 */
package kd.bos.mc.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.http.HttpResponse;

import kd.bos.mc.McService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MCUpdateActionTest {

    private static McService SERVICE;
    /**
     * The database that SERVICE.setUp recreates before each test.
     */
    private static final String DB = McService.MYSQL_URL + "mc_update";

    @BeforeAll
    static void start() throws Exception {
        SERVICE = McService.started();
    }

    @BeforeEach
    void setUp() throws Exception {
        McService.resetZk();
        assertEquals("100", SERVICE.setUp("mc_update").getString("errorcode"));
        SERVICE.update("type=finish");
    }

    private static String data(JSONObject res) {
        assertEquals("100", res.getString("errorcode"), res::toJSONString);
        return res.getString("data");
    }

    /**
     * Polls showStatus at most 100 times, 100 ms apart (about 10 s), until status equals until,
     * and throws an AssertionError if it never does.
     */
    private static JSONObject status(String updateId, String until) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject status = JSONObject.parseObject(data(SERVICE.update("type=showStatus&updateId=" + updateId)));
            if (until.equals(status.getString("status"))) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the upgrade did not reach " + until);
    }

    @Test
    void upgradeRunsToSuccessAndItsLogsReadBack() throws Exception {
        JSONObject patch = JSONObject.parseObject(data(SERVICE.update("type=showPatchInfo")));
        assertEquals(2, patch.getJSONArray("products").size());
        JSONObject validation = JSONObject.parseObject(data(SERVICE.update("type=showValidation")));
        assertTrue(validation.getBooleanValue("success"));
        assertEquals("[\"当前MC版本：6.0.001 | 6.0.001\",\"升级目标版本：6.0.001 | 6.0.001\"]",
                validation.getJSONArray("data").toJSONString());

        // showExecution starts a run and returns its updateId.
        String updateId = JSONObject.parseObject(data(SERVICE.update("type=showExecution"))).getString("updateId");
        assertEquals("true", data(SERVICE.update("type=isRunning")));
        // A second showExecution while the run is going returns the same updateId instead of
        // starting another run.
        assertEquals(updateId, JSONObject.parseObject(data(SERVICE.update("type=showExecution"))).getString("updateId"));
        status(updateId, "SUCCESS");
        assertEquals("false", data(SERVICE.update("type=isRunning")));

        JSONArray logs = JSONArray.parseArray(data(SERVICE.update("type=showLogs&updateId=" + updateId)));
        // Three log segments. The third holds the line for the applied DM package, and the second
        // is the one showSegLogs returns for STATIC_RESOURCE.
        assertEquals(3, logs.size());
        assertTrue(logs.getJSONArray(2).contains("DM package applied: COSMIC_MC 6.0.001"), logs::toJSONString);
        assertEquals(logs.getJSONArray(1), JSONArray.parseArray(
                data(SERVICE.update("type=showSegLogs&processCode=STATIC_RESOURCE&updateId=" + updateId))));
        assertEquals("未指定日志类型。", SERVICE.update("type=showSegLogs&updateId=" + updateId).getString("description"));

        JSONArray dms = JSONArray.parseArray(data(SERVICE.update("type=showDms&updateId=" + updateId)));
        assertEquals(2, dms.size());
        JSONObject dm = dms.getJSONObject(0);
        String dmLog = data(SERVICE.update("type=showDmLog&updateId=" + updateId + "&id=" + dm.getString("id")
                + "&taskId=" + dm.getString("taskId")));
        String cosmicLog = JSONObject.parseObject(data(SERVICE.update("type=showDmLogFromCosmic&taskId="
                + dm.getString("taskId")))).getString("logs");
        // A DM package's log begins with its status line and ends with the log that
        // showDmLogFromCosmic returns for the same taskId.
        assertTrue(dmLog.startsWith("DM package COSMIC_BOS 6.0.001: SUCCESS\n"), dmLog);
        assertTrue(dmLog.endsWith(cosmicLog), dmLog);
    }

    @Test
    void stopExecutionCancelsTheRun() throws Exception {
        String updateId = JSONObject.parseObject(data(SERVICE.update("type=showExecution"))).getString("updateId");
        // Stopping at once after the start answers OK, and the run ends as CANCELED.
        assertEquals("OK", data(SERVICE.update("type=stopExecution&updateId=" + updateId)));
        status(updateId, "CANCELED");
    }

    @Test
    void requestsWithoutWhatTheyNeedAreAnswered() throws Exception {
        assertEquals("未知的请求类型：bogus", SERVICE.update("type=bogus").getString("description"));
        assertEquals("本次升级信息不存在，请重试。", SERVICE.update("type=showStatus").getString("description"));
        assertEquals("该DM包信息不存在，请重试。", SERVICE.update("type=showDmLogFromCosmic").getString("description"));
    }

    @Test
    void selfUpdatePagesAreServedWithTheirStylesAndScripts() throws Exception {
        // Any path with selfUpdate or selfUpdateLogs in its query is answered with the page. No
        // "${" may be left unfilled, and the page must call mdbSetting.do.
        for (String page : new String[] {"x?selfUpdate=true", "x?selfUpdateLogs=true&updateId=1"}) {
            HttpResponse<String> res = SERVICE.request(page, null);
            assertEquals(200, res.statusCode());
            assertFalse(res.body().contains("${"), res::body);
            assertTrue(res.body().contains("mdbSetting.do"), res::body);
        }
    }

    /**
     * Replaces the version rows with cosmic_bos and cosmic_mc rows for the arguments that are not
     * null, sends finish, then returns the status of index.html: 200 when the upgrade page is
     * served, 404 when the request is passed on.
     */
    private static int gate(String bosVersion, String mcVersion) throws Exception {
        McService.sql(DB, "root", "", "DELETE FROM T_MC_DATACENTERVERSIONS");
        if (bosVersion != null) {
            McService.sql(DB, "root", "", "INSERT INTO T_MC_DATACENTERVERSIONS VALUES (1, 0, 'cosmic_bos', '" + bosVersion + "')");
        }
        if (mcVersion != null) {
            McService.sql(DB, "root", "", "INSERT INTO T_MC_DATACENTERVERSIONS VALUES (2, 0, 'cosmic_mc', '" + mcVersion + "')");
        }
        SERVICE.update("type=finish");
        return SERVICE.request("index.html", null).statusCode();
    }

    @Test
    void versionGateShowsTheUpgradePageBelow6_0_001() throws Exception {
        // The deciding version is compared with 6.0.001, e.g. "6.1" becomes 6.1.000 and is not
        // below it, so 404, while "6.0" becomes 6.0.000 and is below it, so 200.
        assertEquals(404, gate("6.0.001", "3.0"), "passed on at the least version");
        assertEquals(404, gate("6.1", null), "a shorter version is filled with zeros");
        assertEquals(200, gate("5.9.999", "6.0.001"), "the bos version counts first");
        assertEquals(404, gate(null, "6.0.002"), "without bos the mc version counts");
        assertEquals(200, gate(null, "6.0"), "6.0 is 6.0.000");
        assertEquals(200, gate(null, null), "no version at all is 3.0.000");
        assertEquals(200, gate("6.x.001", null), "a version that is not a number is below");

        // With ZooKeeper cleared, the MC counts as not set up, and the request is passed on even
        // though the version rows left behind ("6.x.001") are below the gate.
        McService.resetZk();
        SERVICE.update("type=finish");
        assertEquals(404, SERVICE.request("index.html", null).statusCode(), "passed on while the MC is not set up");
    }
}
