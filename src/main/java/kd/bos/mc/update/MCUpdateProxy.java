/*
 * Bridges the HTTP handlers of the MC self-upgrade to a controller class that is loaded by
 * reflection. Each static entry point reads its required request parameters (`updateId`, `id`,
 * `taskId`, `processCode`) and passes them to `invoke`, which creates a new controller and calls
 * the named method on it. The results are then reshaped, mostly by turning numeric ids into
 * strings. `showExecution` either resumes a running upgrade or starts a new one, and `showStatus`
 * clears the cached versions once the upgrade reports SUCCESS. `handleSession` sets up a request
 * context for a fixed administrator session.
 */
package kd.bos.mc.update;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.session.SessionInfo;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

class MCUpdateProxy {

    /**
     * Tenant used when the tenant list in ZooKeeper is empty or cannot be read.
     */
    private static final String TENANT_DEFAULT = "mc";
    private static final String CONTROLLER_CLASS = "kd.bos.mc.selfupgrade.SelfUpgradeController";

    private static final Log LOGGER = LogFactory.getLog(MCUpdateProxy.class);

    // 更新阶段编码
    private static final String[] PRC_STEPS = new String[]{
            "APPSTORE_UPDATE",
            "STATIC_RESOURCE",
            "DATACENTER_UPDATE"
    };

    /**
     * Returns the controller's patch description without changing it.
     */
    static JSONObject showDescription() throws Exception {
        return (JSONObject) invoke("getPatchDescription");
    }

    /**
     * On success `data` holds two lines, the current versions and then the target versions. If the
     * controller's validation fails, `data` holds only its message and no version lines are built.
     */
    static JSONObject showValidation(HttpServletRequest request) throws Exception {
        JSONArray checkList = new JSONArray();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("data", checkList);

        JSONObject validateResult = (JSONObject) invoke("upgradeValidate", new JSONObject());
        boolean isSuccess = validateResult.getBoolean("success");
        if (!isSuccess) {
            checkList.add(validateResult.getString("message"));
            result.put("success", false);
            return result;
        }

        Map<String, String> versionMap = MCUpdateFilter.getVersion(request);
        checkList.add(String.format(ResManager.loadKDString("当前MC版本：%1$s | %2$s", "MCUpdateProxy_0", "bos-mc-init"),
                MCUpdateFilter.getBosVersion(versionMap),
                MCUpdateFilter.getMcVersion(versionMap)));

        JSONObject info = (JSONObject) invoke("getPatchDescription");
        JSONArray products = info.getJSONArray("products");
        // The map is reused for the target versions. Product numbers are lowercased as keys so the
        // same getters that read the current versions can read them.
        versionMap.clear();
        for (Object product : products) {
            // Unchecked cast: each product must be a map with `productNumber` and
            // `productVersion`. A missing `productNumber` throws a NullPointerException on
            // `toLowerCase`.
            Map<String, String> item = (Map<String, String>) product;
            versionMap.put(item.get("productNumber").toLowerCase(), item.get("productVersion"));
        }
        checkList.add(String.format(ResManager.loadKDString("升级目标版本：%1$s | %2$s", "MCUpdateProxy_1", "bos-mc-init"),
                MCUpdateFilter.getBosVersion(versionMap),
                MCUpdateFilter.getMcVersion(versionMap)
        ));

        return result;
    }

    /**
     * A non-empty running log means an upgrade is already under way, so its id is returned instead
     * of starting a second one.
     */
    static JSONObject showExecution() throws Exception {
        JSONObject running = showRunning();
        Object updateId;
        if (running.isEmpty()) {
            updateId = invoke("startUpgrade", new JSONObject());
        } else {
            updateId = running.get("id");
        }

        JSONObject rs = new JSONObject();
        // If `startUpgrade` returns null, the result is an empty object with no `updateId`.
        if (Objects.nonNull(updateId)) {
            rs.put("updateId", String.valueOf(updateId));
        }

        return rs;
    }

    /**
     * Needs `updateId` in the request. A missing id fails before the controller is called.
     */
    static void stopExecution(HttpServletRequest request) throws Exception {
        invoke("cancelUpgrade", getUpdateId(request));
    }

    static JSONObject showRunning() throws Exception {
        return (JSONObject) invoke("getRunningLog");
    }

    /**
     * Only the status SUCCESS clears the version cache, so later version reads see the upgraded
     * values. Other statuses leave the cache as it is.
     */
    static JSONObject showStatus(HttpServletRequest request) throws Exception {
        JSONObject statusLog = (JSONObject) invoke("getStatusLog", getUpdateId(request));
        // The id is stored back as a string so the JSON carries it as text rather than as a
        // number.
        statusLog.put("id", String.valueOf(statusLog.get("id")));

        String status = statusLog.getString("status");
        if ("SUCCESS".equals(status)) {
            finish();
        }

        return statusLog;
    }

    /**
     * `processCode` is checked before `updateId`, so a request missing both reports the missing
     * log type.
     */
    static JSONArray showSegLogs(HttpServletRequest request) throws Exception {
        String processCode = request.getParameter("processCode");
        if (StringUtils.isEmpty(processCode)) {
            throw new Exception(ResManager.loadKDString("未指定日志类型。", "MCUpdateProxy_2", "bos-mc-init"));
        }

        return (JSONArray) invoke("getSegmentLog", getUpdateId(request), processCode);
    }

    /**
     * Returns one segment log per stage, in the order of `PRC_STEPS`. `updateId` is parsed again
     * on each of the three calls.
     */
    static JSONArray showLogs(HttpServletRequest request) throws Exception {
        JSONArray rs = new JSONArray(PRC_STEPS.length);
        for (String processCode : PRC_STEPS) {
            rs.add(invoke("getSegmentLog", getUpdateId(request), processCode));
        }
        return rs;
    }


    /**
     * Changes the returned entries in place, turning `id` and `taskId` into strings.
     */
    static JSONArray showDms(HttpServletRequest request) throws Exception {
        JSONArray dms = (JSONArray) invoke("listDMLog", getUpdateId(request));
        dms.forEach(o -> {
            JSONObject dm = (JSONObject) o;
            dm.put("id", String.valueOf(dm.get("id")));
            dm.put("taskId", String.valueOf(dm.get("taskId")));
        });
        return dms;
    }

    /**
     * Needs `updateId`, `id` and `taskId`. The stored content comes first and ends with a newline,
     * then the Cosmic `logs` value follows. A null `logs` adds the text "null".
     */
    static String showDmLog(HttpServletRequest request) throws Exception {
        JSONObject mcLogInfo = (JSONObject) invoke("getDMContentLog", getUpdateId(request), getId(request));
        StringBuilder rs = new StringBuilder();

        String content = mcLogInfo.getString("content");
        if (StringUtils.isNotEmpty(content)) {
            if (!content.endsWith("\n")) {
                content = content + "\n";
            }
            rs.append(content);
        }

        mcLogInfo = showDmLogFromCosmic(request);
        rs.append(mcLogInfo.get("logs"));

        return rs.toString();
    }

    static JSONObject showDmLogFromCosmic(HttpServletRequest request) throws Exception {
        return (JSONObject) invoke("getDMLog", getTaskId(request));
    }


    static void finish() {
        MCUpdateFilter.clearVersionCache();
    }

    /**
     * An empty parameter gives the localized error. Non-numeric text throws NumberFormatException
     * from `Long.parseLong`.
     */
    private static long getUpdateId(HttpServletRequest request) throws Exception {
        String updateId = request.getParameter("updateId");
        if (StringUtils.isEmpty(updateId)) {
            throw new Exception(ResManager.loadKDString("本次升级信息不存在，请重试。", "MCUpdateProxy_3", "bos-mc-init"));
        }

        return Long.parseLong(updateId);
    }

    /**
     * Reads `id`, the DM package record, with the same rules as `getUpdateId`.
     */
    private static long getId(HttpServletRequest request) throws Exception {
        String id = request.getParameter("id");
        if (StringUtils.isEmpty(id)) {
            throw new Exception(ResManager.loadKDString("该DM包信息不存在，请重试。", "MCUpdateProxy_4", "bos-mc-init"));
        }

        return Long.parseLong(id);
    }

    /**
     * Reads `taskId`, with the same error message as `getId`.
     */
    private static long getTaskId(HttpServletRequest request) throws Exception {
        String taskId = request.getParameter("taskId");
        if (StringUtils.isEmpty(taskId)) {
            throw new Exception(ResManager.loadKDString("该DM包信息不存在，请重试。", "MCUpdateProxy_4", "bos-mc-init"));
        }

        return Long.parseLong(taskId);
    }

    /**
     * Calls the named method of the self-upgrade controller by reflection;
     * Long arguments are matched against primitive long parameters.
     */
    private static Object invoke(String methodName, Object... args) throws Exception {
        try {
            // The class is resolved and a new controller is created on every call, so no
            // controller state lasts between calls.
            Class<?> clazz = Class.forName(CONTROLLER_CLASS);
            Object controller = clazz.newInstance();
            List<Class<?>> paramTypes = new ArrayList<>(args.length);
            for (Object arg : args) {
                // Parameter types come from the runtime classes of the arguments. For example,
                // `(5L, "APPSTORE_UPDATE")` finds `getSegmentLog(long, String)`. Types other than
                // Long must match the declared types exactly.
                Class<?> argClass = arg.getClass();

                if (argClass == Long.class) {
                    argClass = Long.TYPE;
                }
                paramTypes.add(argClass);
            }

            Method method = clazz.getDeclaredMethod(methodName, paramTypes.toArray(new Class[0]));
            return method.invoke(controller, args);
        } catch (InvocationTargetException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            Throwable exception = e.getTargetException();
            throw new Exception(ResManager.loadKDString("MC自升级触发失败：", "MCUpdateProxy_5", "bos-mc-init") + exception.getMessage());
        }
    }

    /**
     * Registers a session-only request context for user "1"/admin in Chinese. The tenant comes
     * from ZooKeeper and the account from `MCInitDBHelper`.
     */
    static void handleSession(HttpServletRequest request) {
        String globalSessionId = LoginUtils.getKDCookieValue(request);

        SessionInfo si = new SessionInfo();
        // A failure to set the global session id is logged, and the session is still built without
        // it.
        try {
            si.setGloableSessionId(globalSessionId);
        } catch (Throwable e) {
            LOGGER.error(e.getMessage());
        }

        si.setUserId("1");
        si.setUserName("admin");
        si.setUserType("1");
        si.setLoginIP(NetAddressUtils.getRemoteHost(request));
        si.setLanguage(Lang.zh_CN.toString());

        String tenant = TENANT_DEFAULT;
        String path = ZKHelper.getCommonPropPath("mc.tenant.ids");
        try {
            String data = ZKUtils.getZkData(ZKHelper.getUrl(), path);
            if (StringUtils.isNotEmpty(data)) {
                // Only the first tenant entry in the stored JSON array is used.
                JSONObject tenantInfo = (JSONObject) JSONArray.parseArray(data).get(0);
                tenant = tenantInfo.getString("tenantnumber");
            }
        } catch (Exception e) {
            // Any lookup or parse error keeps the default tenant.
            LOGGER.info("Get current tenant error, please see the error details.");
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        si.setTenantId(tenant);

        JSONObject accountInfo = MCInitDBHelper.get(request);
        si.setAccountId(accountInfo.getString("accountId"));

        RequestContextCreator.createForOnlySesssion(globalSessionId, si, null);
    }

}
