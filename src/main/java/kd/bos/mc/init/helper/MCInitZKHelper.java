/*
 * Reads and publishes per-tenant configuration in ZooKeeper. getTenantData loads the JSON array
 * stored at the tenant's common property node and returns its first object. getDCSettings narrows
 * that object to the keys a caller asks for. deploy builds a map from node path to value and lets
 * the MQ, Redis, ES and file server helpers add their own entries to the same map. It then adds
 * default nodes, writes every entry to ZooKeeper and finally reinitialises the configuration
 * client.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ZKUtils;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

public class MCInitZKHelper {

    private static final Log LOGGER = LogFactory.getLog(MCInitZKHelper.class);

    /**
     * 读取数据中心配置信息
     */
    public static JSONObject getDCSettings(HttpServletRequest request, String... keys) {
        JSONObject prop = getTenantData(request);

        JSONObject res = new JSONObject();
        // Every requested key appears in the result; a key absent from the tenant data is put with
        // a null value, and with no keys the result is an empty object.
        for (String key : keys) {
            res.put(key, prop.get(key));
        }
        return res;
    }

    /**
     * 获取租户自定义配置数据
     */
    static JSONObject getTenantData(HttpServletRequest request) {

        // The tenant code from the request selects the node name, e.g. tenant code "t1" gives
        // mc.tenant.t1.data, the same key that deploy writes under the common property path.
        String dbKey = String.format("mc.tenant.%s.data", RevProxyUtil.getTenantCode(request));

        String zkValue = ZKHelper.getData(ZKHelper.getCommonPropPath(dbKey));
        // A missing value, an empty array or a null first element each yield a new empty object,
        // so callers never receive null.
        if (StringUtils.isEmpty(zkValue)) {
            return new JSONObject();
        }
        JSONArray tenantData = JSONArray.parseArray(zkValue);
        if (tenantData.isEmpty()) {
            return new JSONObject();
        }
        JSONObject prop = tenantData.getJSONObject(0);
        if (Objects.isNull(prop)) {
            return new JSONObject();
        }
        return prop;
    }

    /**
     * 发布租户配置到ZooKeeper
     */
    public static void deploy(JSONObject settings) {
        SqlHelper database = new SqlHelper();

        String zkUrl = ZKHelper.getUrl();
        Map<String, String> kv = new HashMap<>();
        JSONObject urlCache = ZKHelper.getCache(MCInitOtherHelper.KEY_URL);

        // An absent or empty accountId is replaced by 18 random digits before the tenant data
        // value is built.
        String accountId = settings.getString("accountId");
        if (StringUtils.isEmpty(accountId)) {
            accountId = StringUtils.randomNumber(ZKHelper.DC_ID_LENGTH);
        }
        String tenantCode = settings.getString("tenantCode");
        String key = String.format("mc.tenant.%s.data", tenantCode);
        String value = ZKHelper.getDBValue(database, accountId, urlCache.getString(MCInitOtherHelper.LOGIN_SSO_PLUGIN));

        kv.put(ZKHelper.getCommonPropPath(key), value);

        // The same value is also set as a JVM system property under the bare key, so
        // System.getProperty in this process can read it.
        System.setProperty(key, value);

        // 部署MQ配置
        MCInitMQHelper.deploy(kv);
        // 部署Redis配置
        MCInitRedisHelper.deploy(kv);
        // 部署ES配置
        MCInitESHelper.deploy(kv);
        // 部署文件服务配置
        MCInitFileServerHelper.deploy(kv);

        //默认的配置
        kv.put(ZKHelper.getCommonVarPath("dubbo.zookeeper.ip_port"), zkUrl);
        kv.put(ZKHelper.getCommonVarPath("Schedule.zk.server.ip_port"), zkUrl);
        // The {{clusterName}} and {{appName}} placeholders are written literally, and the ID store
        // points at the same ZooKeeper address the nodes are published to.
        String idBuilder = "IDService.store.path=/{{clusterName}}/runtime/{{appName}}/idService/store\n" +
                "IDService.store.zookeeper=" + zkUrl +
                "\nIDService.worker=2\n";
        kv.put(ZKHelper.getCommonPropPath("IDService.properties"), idBuilder);

        //仅在设置了domain.contextUrl时才发布该地址
        String domainUrl = SystemProperties.getWithEnv("domain.contextUrl");
        if(StringUtils.isNotEmpty(domainUrl)) {
            kv.put(ZKHelper.getCommonPropPath("domain.contextUrl"), domainUrl);
        }

        //默认的开关关闭，不使用CA
        kv.put(ZKHelper.getCommonPropPath("bos.ca.properties"),
            tenantCode + "_enableUseCA=false");

        kv.put(ZKHelper.getCommonPropPath("imageServer.url") , "http://127.0.0.1:8100/fileserver");

        // 以空值发布mservice与web配置节点
        kv.put(ZKHelper.getMservicePropPath(StringUtils.getEmpty()), StringUtils.getEmpty());
        kv.put(ZKHelper.getWebPropPath(StringUtils.getEmpty()), StringUtils.getEmpty());

        // Entries are written in HashMap iteration order, which is unspecified; a path put twice
        // keeps only its last value, because put replaces the earlier entry.
        for (Map.Entry<String, String> e : kv.entrySet()) {
            String node = e.getKey();
            LOGGER.info(ResManager.loadKDString("发布节点：", "MCInitZKHelper_0", "bos-mc-init") + node);
            ZKUtils.setZkData(zkUrl, node, e.getValue());
        }

        // 重新初始化配置中心，忽略与mservice相关的错误
        try {
            ConfigurationFactory.reinit();
        } catch (Throwable e) {
            // Failures whose message is null or lacks "mservice" propagate to the caller; those
            // mentioning mservice are swallowed, and in either case all nodes have already been
            // written.
            if (e.getMessage() == null || !e.getMessage().contains("mservice")) {
                throw e;
            }
        }
    }

}
