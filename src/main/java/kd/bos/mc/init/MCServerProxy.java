/*
 * Serves the steps of the MC initialization flow, one static method per request type. The read
 * methods (URL, database, MQ, Redis, ES) try the step cache in ZKHelper first and fall back to
 * helper lookups. doNext validates a step's submitted data and stores it in that cache under the
 * step type. doConfirm merges the cached steps for display. doSetting then initializes and saves
 * the MC database, deploys settings, invalidates authentication and clears the cache. It writes an
 * audit row only after all of those succeed.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.helper.MCInitESHelper;
import kd.bos.mc.init.helper.MCInitMQHelper;
import kd.bos.mc.init.helper.MCInitOtherHelper;
import kd.bos.mc.init.helper.MCInitRedisHelper;
import kd.bos.mc.init.helper.MCInitZKHelper;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/**
 * mc服务端处理
 */
class MCServerProxy {

    /**
     * Shared by all methods, including the audit path that logs rather than throws.
     */
    private static final Log LOGGER = LogFactory.getLog(MCServerProxy.class);

    /**
     * 获取访问地址
     */
    static JSONObject doUrl(HttpServletRequest request) {
        // The SSO settings below are merged only when no URL step has been cached yet.
        JSONObject res = ZKHelper.getCache(MCInitOtherHelper.KEY_URL);
        // 将SSO参数传递回前端
        if (res.isEmpty() && Boolean.getBoolean(MCInitOtherHelper.LOGIN_CONFIG_ENABLE)) {
            res.putAll(MCInitZKHelper.getDCSettings(request, MCInitOtherHelper.LOGIN_USER_TYPE,
                MCInitOtherHelper.LOGIN_SSO_PLUGIN));
        }
        return res;
    }

    /**
     * 从缓存或租户数据获取数据库连接信息
     */
    static JSONObject doDatabase(HttpServletRequest request) {
        JSONObject res = ZKHelper.getCache(MCInitDBHelper.KEY);
        if (res.isEmpty()) {
            // With no cached step, the connection is rebuilt from tenant data by
            // MCInitDBHelper.get.
            res = MCInitDBHelper.get(request);
        }
        // Whichever source supplied the data, the password key is removed from the returned
        // object.
        res.remove(MCInitDBHelper.PWD);
        return res;
    }

    /**
     * 测试数据库连接
     */
    static void doTestDatabase(JSONObject data) throws MCInitException {
        SqlHelper database = new SqlHelper(data);
        // The test flag is set before check, which runs a query against MC's self-config tables
        // through this helper.
        database.setTestConnection(true);
        MCInitDBHelper.check(database);
    }

    /**
     * 从zk或者数据库获取消息队列信息
     */
    static JSONObject doMq() {
        // Lookup order is the step cache, then MCInitMQHelper.get(), then a query through a
        // default SqlHelper.
        JSONObject res = ZKHelper.getCache(MCInitMQHelper.KEY);
        if (!res.isEmpty()) {
            return res;
        }
        try {
            res = MCInitMQHelper.get();
        } catch (Exception e) {
            LOGGER.info("get mq from zk error: " + e.getMessage());
        }
        if (!res.isEmpty()) {
            return res;
        }
        return MCInitMQHelper.get(new SqlHelper());
    }

    /**
     * 从zk或者数据库获取redis信息
     */
    static JSONObject doRedis() {
        JSONObject res = ZKHelper.getCache(MCInitRedisHelper.KEY);
        if (!res.isEmpty()) {
            return res;
        }
        try {
            // Same three-tier order as doMq: cache, then helper lookup, then a default SqlHelper.
            res = MCInitRedisHelper.get();
        } catch (Exception e) {
            LOGGER.info("get redis from zk error: " + e.getMessage());
        }
        if (!res.isEmpty()) {
            return res;
        }
        return MCInitRedisHelper.get(new SqlHelper());
    }

    /**
     * 从缓存或者zk获取es信息
     */
    static JSONObject doEs() {
        JSONObject res = ZKHelper.getCache(MCInitESHelper.KEY);
        if (!res.isEmpty()) {
            return res;
        }
        try {
            // Unlike MQ and Redis, ES has no database fallback.
            res = MCInitESHelper.get();
        } catch (Exception e) {
            LOGGER.info("get es from zk error: " + e.getMessage());
        }
        if (!res.isEmpty()) {
            return res;
        }
        // If both the cache and the helper come up empty, an empty object is returned.
        return new JSONObject();
    }

    /**
     * 检测数据并记录
     * transmitData: 计算用数据
     * type: 界面展示数据类型
     */
    static void doNext(String type, JSONObject transmitData) {
        // Database data is checked by opening a SqlHelper on it; MQ and Redis use their own
        // checks; any other type is cached without a check.
        boolean isDatabase = MCInitDBHelper.KEY.equals(type);
        if (isDatabase) {
            MCInitDBHelper.check(new SqlHelper(transmitData));
        }
        if (MCInitMQHelper.KEY.equals(type)) {
            MCInitMQHelper.check(transmitData);
        } else if (MCInitRedisHelper.KEY.equals(type)) {
            MCInitRedisHelper.check(transmitData);
        }
        // 数据库连接不写入缓存
        if (!isDatabase) {
            // Runs last, so a check that throws leaves the cache unchanged for this step.
            ZKHelper.setCache(type, transmitData);
        }
    }

    /**
     * 获取步骤确认数据
     */
    static JSONObject doConfirm() {
        JSONObject info = ZKHelper.getCache(StringUtils.getEmpty());
        JSONObject res = new JSONObject();
        // Each cached value must be a JSONObject or the cast fails; when two steps share a key,
        // the later entry in iteration order wins.
        for (Map.Entry<String, Object> e : info.entrySet()) {
            JSONObject cnf = (JSONObject) e.getValue();
            res.putAll(cnf);
        }
        return res;
    }

    /**
     * 数据配置
     */
    static void doSetting(HttpServletRequest request) throws MCInitException {
        // The flag lets the finally block audit only when every step above completed; a failing
        // step jumps to the catch before it is set.
        boolean success = false;
        try {
            // Order matters: init creates the database and tables, save writes connection and
            // config rows (reading the cached URL step), and only then is the cache removed.
            MCInitDBHelper.init();
            MCInitDBHelper.save();
            JSONObject settings = MCInitDBHelper.get(request);
            String tenantCode = RevProxyUtil.getTenantCode(request);
            LOGGER.info("RevProxyUtil.getTenantCode() = " + tenantCode);
            settings.put("tenantCode", tenantCode);
            MCInitZKHelper.deploy(settings);

            MCServerAuth.invalidAuthentication(settings);
            ZKHelper.removeCache();
            success = true;
        } catch (Exception e) {
            String msg = ExceptionUtils.getExceptionStackTraceMessage(e);
            LOGGER.error(msg);
            // Any failure, checked or not, is rethrown as MCInitException whose message carries
            // the full stack trace text.
            throw new MCInitException(
                ResManager.loadKDString("MC配置发布失败：", "MCServerProxy_0", "bos-mc-init") + msg);
        } finally {
            if (success) {
                // doAudit catches everything itself, so an audit failure cannot turn a successful
                // publish into an error.
                doAudit(request);
            }
        }
    }

    /**
     * 处理MC配置，补偿审计相关信息
     */
    private static void doAudit(HttpServletRequest request) {
        LOGGER.info("MC INIT AUDIT...");
        try {
            // 获取数据库连接信息
            JSONObject src = MCInitDBHelper.get(request);
            // With no sys route connection in tenant data, no audit row is written.
            if (src.isEmpty()) {
                return;
            }
            SqlHelper db = new SqlHelper(src, false);

            // 获取当前审计ID
            String sql = "SELECT FID FROM T_MC_AUDIT_LOG WHERE FID < 999999;";
            List<JSONObject> auditIds = db.query(sql);
            // The new ID is one above the largest FID below 999999, or 100001 when none exceeds
            // 100000. For example, rows 100003 and 100010 give currentId 100010 and an insert with
            // 100011.
            long currentId = 100000L;
            for (JSONObject audit : auditIds) {
                long id = audit.getLongValue("fid");
                if (id > currentId) {
                    currentId = id;
                }
            }
            LOGGER.info("MC INIT AUDIT CURRENT LOG ID IS " + currentId);

            // 执行插入
            sql = "INSERT T_MC_AUDIT_LOG(FID, FUSERID, FMODIFYBILLNO, FBIZOBJNAME, FMODIFYBILLID, FOPDATE, FOPNAME, FOPDESC, FMODIFYCONTENT, FBIZOBJNUMBER) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // The values follow the column order of the INSERT: ID, user 1, bill number "mc",
            // localized object name, bill ID 0, current time, operation "edit", empty description,
            // localized content, object number.
            Object[] params = {
                ++currentId, 1, "mc", ResManager.loadKDString("MC初始化", "MCServerProxy_1", "bos-mc-init"), 0, new Date(),
                "edit", StringUtils.getEmpty(), ResManager.loadKDString("MC自身配置发布到ZK，并修改部分预制数据", "MCServerProxy_2", "bos-mc-init"), "mc_selfconf_entity"
            };
            db.execute(sql, params);
        } catch (Throwable e) {
            LOGGER.error("Get mc init audit log error: " + e.getMessage());
        }
    }
}
