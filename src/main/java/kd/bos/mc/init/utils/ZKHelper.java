/*
 * Reads and writes ZooKeeper nodes used during MC initialization, all addressed through the server
 * given by the configUrl system property, its root path and the cluster name. The path builders
 * compose node paths, and getData and the token methods wrap ZKUtils calls, turning failures into
 * log lines and empty or default results. A JSON cache is kept as Base64 text in one runtime node
 * that getCache, setCache and removeCache share. getTenantData builds the tenant data source
 * description: a one-element JSON array with one database entry per route key.
 */
package kd.bos.mc.init.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ZKUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

/**
 * ZK配置管理
 */
public class ZKHelper {

    public static final int DC_ID_LENGTH = 18;

    public static final String PG_INSTANCE_DEFAULT = "postgres";

    /**
     * The cache node name comes from part of this value's Base64 encoding in getInfoKey, not from
     * the text itself.
     */
    private static final String KEY_CACHE_CONF = "mc.init.cache";

    // 连接超时，默认3000ms
    public static final int CONNECTION_TIMEOUT = 3000;

    // 初始化时使用的数据中心ID
    private static final long DC_ID_DEFAULT = 1550804083553935890L;

    /**
     * MC初始化时跟新的key
     */
    private static final String[] ROUTE_KEYS = new String[]{
            "utdata",
            "demo",
            "unittest",
            "data",
            "main",
            "qing",
            "sys",
            "basedata",
            "base",
            "inte",
            "sbd",
            "permission",
            "dev",
            "open",
            "ide",
            "tpl",
            "bosext",
            "kdesign",
            "wfs",
            "wf",
            "wftask",
            "workflow",
            "log",
            "sys.meta"
    };

    private static final Log LOGGER = LogFactory.getLog(ZKHelper.class);

    /**
     * Pulls connection settings from the SqlHelper and delegates to the full getTenantData
     * overload; accountId becomes the data center id, so a non-numeric value throws
     * NumberFormatException.
     */
    public static String getDBValue(SqlHelper db, String accountId, String ssoPlugin) {
        MCDBType mcDbType = db.getType();
        return ZKHelper.getTenantData(mcDbType.getType(), mcDbType.getType4Login(), db.getOriginUrls(), db.getHost(), db.getPort(), db.getUsername(), db.getEncryptedPassword(), db.getInstance(), Long.parseLong(accountId), ssoPlugin);
    }

    public static String getData(String key) {
        return getData(key, StringUtils.getEmpty());
    }

    /**
     * Any exception from ZKUtils is logged at info level and replaced by defaultValue, so callers
     * never see the failure.
     */
    public static String getData(String key, String defaultValue) {
        try {
            return ZKUtils.getZkData(getUrl(), key);
        } catch (Exception e) {
            LOGGER.info(String.format("Get zk data [%s] failed: %s", key, e.getMessage()));
            return defaultValue;
        }
    }

    /**
     * Read on every call and null when the property is unset; every node path and client call here
     * depends on it.
     */
    public static String getUrl() {
        return System.getProperty("configUrl");
    }

    private static String getRoot() {
        return ZKFactory.getZkRootPath(getUrl());
    }

    private static String getClusterPath() {
        return getRoot() + Instance.getClusterName();
    }

    /**
     * An empty key returns the directory path itself; otherwise the key is appended after a slash,
     * so key a gives <cluster path>/config/common/var/a. The three builders below follow the same
     * rule for their own subtrees.
     */
    public static String getCommonVarPath(String key) {
        String path = getClusterPath() + "/config/common/var";
        return StringUtils.isEmpty(key) ? path : path + "/" + key;
    }

    public static String getCommonPropPath(String key) {
        String path = getRoot() + Instance.getClusterName() + "/config/common/prop";
        return StringUtils.isEmpty(key) ? path : path + "/" + key;
    }

    public static String getMservicePropPath(String key) {
        String path = getRoot() + Instance.getClusterName() + "/config/mservice/prop";
        return StringUtils.isEmpty(key) ? path : path + "/" + key;
    }

    public static String getWebPropPath(String key) {
        String path = getRoot() + Instance.getClusterName() + "/config/web/prop";
        return StringUtils.isEmpty(key) ? path : path + "/" + key;
    }

    /**
     * Tokens and the cache node both live under this runtime subtree rather than the config tree.
     */
    private static String getMCInitTokenPath(String key) {
        return getRoot() + Instance.getClusterName() + "/runtime/" + key;
    }

    /**
     * 获取MC初始化的令牌
     *
     * @return 令牌
     */
    public static String getMCInitToken(String tokenKey) {
        // A failed read is logged and yields an empty string, so callers must treat empty as no
        // usable token.
        try {
            return ZKUtils.getZkData(getUrl(), getMCInitTokenPath(tokenKey));
        } catch (Exception e) {
            LOGGER.info("Get token for initializing error: " + e.getMessage());
            return StringUtils.getEmpty();
        }
    }

    public static void setMCInitToken(String tokenKey, String pwdEncrypted) {
        try {
            // The token is stored as an ephemeral node, so it lasts only as long as the ZooKeeper
            // client session; write failures are logged and swallowed.
            setTmpData(getMCInitTokenPath(tokenKey), pwdEncrypted);
        } catch (Exception e) {
            LOGGER.info("Set token for initializing error: " + e.getMessage());
        }

    }

    /**
     * Deletion failures are only logged.
     */
    public static void removeMCInitToken(String tokenKey) {
        try {
            ZKUtils.deleteZkKey(getUrl(), getMCInitTokenPath(tokenKey));
        } catch (Exception e) {
            LOGGER.info("Delete token for initializing error: " + e.getMessage());
        }
    }

    /**
     * Returns the whole decoded cache for an empty infoType, otherwise only that section; a new
     * empty object comes back when nothing is stored or the section is absent.
     */
    public static JSONObject getCache(String infoType) {
        String encodedJson = StringUtils.getEmpty();
        try {
            encodedJson = getData(ZKHelper.getInfoKey());
        } catch (Exception e) {
            LOGGER.info("Get cache from zk error: " + e.getMessage());
        }
        if (StringUtils.isEmpty(encodedJson)) {
            return new JSONObject();
        }
        // Decoding runs outside the try, so stored text that is not valid Base64 raises an
        // exception to the caller; bytes are decoded with the platform default charset.
        String json = new String(Base64.getDecoder().decode(encodedJson));
        JSONObject info = JSONObject.parseObject(json);
        if (StringUtils.isEmpty(infoType)) {
            return info;
        }
        if (Objects.isNull(info.get(infoType))) {
            return new JSONObject();
        }
        return info.getJSONObject(infoType);
    }

    /**
     * Reads the current cache, replaces only the infoType section and writes the whole object
     * back, so other sections are preserved. If reading or decoding fails, the cache is rebuilt
     * from this one section.
     */
    public static void setCache(String infoType, JSONObject data) {
        JSONObject info = new JSONObject();
        try {
            String encodedJson = getData(ZKHelper.getInfoKey());
            if (StringUtils.isNotEmpty(encodedJson)) {
                String json = new String(Base64.getDecoder().decode(encodedJson));
                info = JSONObject.parseObject(json);
            }
        } catch (Exception e) {
            LOGGER.info("Get cache from zk error: " + e.getMessage());
        }
        info.put(infoType, data);
        // Encoded with default-charset bytes to match getCache; the write is not wrapped in a try,
        // so anything setZkData throws reaches the caller.
        String encodedJson = Base64.getEncoder().encodeToString(info.toJSONString().getBytes());
        ZKUtils.setZkData(getUrl(), getInfoKey(), encodedJson);
    }

    public static void removeCache() {
        try {
            ZKUtils.deleteZkKey(getUrl(), getInfoKey());
        } catch (Exception e) {
            LOGGER.info("Delete cache from zk error: " + e.getMessage());
        }
    }

    /**
     * The last 16 characters of the Base64 form of KEY_CACHE_CONF give a node name that is the
     * same on every call and in every JVM, so the three cache methods address one node.
     */
    private static String getInfoKey() {
        String encodedKey = Base64.getEncoder().encodeToString(KEY_CACHE_CONF.getBytes());
        String key = encodedKey.substring(encodedKey.length() - 16);
        return getMCInitTokenPath(key);
    }

    private static void setTmpData(String key, String data) throws Exception {
        String zkUrl = ZKHelper.getUrl();
        CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
        byte[] dataBytes = data.getBytes(Charset.defaultCharset());
        // If the node is missing it is created EPHEMERAL, with missing parents as container nodes;
        // otherwise only its data is overwritten and its existing mode is kept.
        if (zkClient.checkExists().forPath(key) == null) {
            zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(key, dataBytes);
        } else {
            zkClient.setData().forPath(key, dataBytes);
        }
    }

    /**
     * Single-host shortcut: the URL list is just ip:port, so isCluster is false, and the default
     * data center id is used with no SSO plugin.
     */
    public static String getTenantData(String mcdbType, int type4Login, String ip, int port, String user, String password, String instance) {
        return ZKHelper.getTenantData(mcdbType, type4Login, ip + ":" + port, ip, port, user, password, instance, DC_ID_DEFAULT, StringUtils.getEmpty());
    }

    public static String getTenantData(String mcDbType, int type4Login, String urls, String ip, int port, String user, String password, String instance, long dcId, String ssoPlugin) {
        // A cluster means more than one non-empty comma-separated URL: "h1:5432,h2:5432" counts 2
        // and gives true, while "h1:5432," counts 1 and gives false.
        boolean isCluster = Arrays.stream(urls.split(",")).filter(StringUtils::isNotEmpty).count() > 1;
        String userSourceType = "[2]";
        // A non-empty SSO plugin widens the user source types from [2] to [2,3]; otherwise
        // ssoPlugin is stored as an empty string.
        if (StringUtils.isNotEmpty(ssoPlugin)) {
            userSourceType = "[2,3]";
        } else {
            ssoPlugin = StringUtils.getEmpty();
        }
        JSONObject json = new JSONObject();
        json.put("eid", StringUtils.getEmpty());
        json.put("yzjorgno", StringUtils.getEmpty());
        json.put("yzjurl", StringUtils.getEmpty());
        json.put("yzjweb", StringUtils.getEmpty());
        json.put("productversion", StringUtils.getEmpty());
        json.put("keyfile", StringUtils.getEmpty());
        json.put("isdefault", Boolean.TRUE);
        json.put("version", "1.0");
        json.put("datacentername", ResManager.loadKDString("租户管理中心", "ZKHelper_0", "bos-mc-init"));
        json.put("datacenternumber", "mc-dc");
        json.put("mcdbtype", mcDbType);
        json.put("datacenterid", String.valueOf(dcId));
        json.put("ssoplugin", ssoPlugin);
        json.put("usersourcetype", userSourceType);

        // Each of the 24 route keys gets an identical entry that points at the same database and
        // differs only in routekey.
        JSONArray instanceList = new JSONArray(ROUTE_KEYS.length);
        for (String k : ROUTE_KEYS) {
            JSONObject ins = new JSONObject();
            ins.put("isCluster", String.valueOf(isCluster));
            ins.put("dburl", urls);
            ins.put("dbport", String.valueOf(port));
            ins.put("routekey", k);
            ins.put("readonly", "0");
            ins.put("loadfactor", 0);
            ins.put("dbpassword", password);
            ins.put("dbuser", user);
            ins.put("dbinsatnce", instance);
            ins.put("dbip", ip);
            ins.put("dbtype", String.valueOf(type4Login));
            JSONObject prop = new JSONObject();
            prop.put("poolMinIdle", 8);
            prop.put("poolMaxWait", 6000);
            prop.put("poolMaxIdle", 16);
            prop.put("poolMaxActive", 200);
            prop.put("poolInitialSize", 16);
            // Pool settings go into the entry as serialized JSON text, not as a nested object.
            ins.put("defaultproperties", prop.toJSONString());
            instanceList.add(ins);
        }
        json.put("instancelist", instanceList);
        // Wrapping the single data center in a list makes the result a JSON array text.
        return JSONObject.toJSONString(Collections.singletonList(json));
    }
}
