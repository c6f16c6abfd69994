/*
 * Manages Redis settings for initialization. The stored form keeps the password inside the address
 * as url/password, encoded, while the result objects hold url and password as separate fields. get
 * reads them back from redis.properties or its variables, get(SqlHelper) reads them from stored
 * configs, and both split the combined address with getDisplayUrl. deploy and save rejoin them
 * through getEncryptedUrl from the cached entry under KEY. check connects with the cluster or the
 * single client depending on the mode.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.MCAddress;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

/**
 * @description Redis相关参数配置
 */
public class MCInitRedisHelper {
    public static final String KEY = "doRedis";
    private final static String MODEL = "redismodel";
    private final static String URL = "redisurl";
    private final static String PWD = "redispassword";
    private final static String HOST = "redishost";
    private final static String PORT = "redisport";
    private final static String MODEL_CLUSTER = "cluster";
    /**
     * PARAMS has no host or port; those come only from stored configs in get(SqlHelper).
     */
    public final static String[] PARAMS = {MODEL, URL, PWD};
    private final static Log LOGGER = LogFactory.getLog(MCInitRedisHelper.class);

    public static JSONObject get() {
        JSONObject res = new JSONObject();
        String model = StringUtils.getEmpty();
        String redisUrl = StringUtils.getEmpty();
        String redisProp = ZKHelper.getData(ZKHelper.getCommonPropPath("redis.properties"));
        if (StringUtils.isNotEmpty(redisProp)) {
            // Only the first line is parsed, the one deploy writes as
            // redis.serversForCache=mode:address. For example,
            // redis.serversForCache=cluster:h1:6379,h2:6379 gives model cluster and url
            // h1:6379,h2:6379, because the mode ends at the first colon after the first '='.
            String param = redisProp.split(MCInitAllHelper.ENTER_SEP)[0];
            int idx = param.indexOf(MCInitAllHelper.PARAM_SEP);
            String redisUrlWithModel = param.substring(idx + 1);
            idx = redisUrlWithModel.indexOf(":");
            model = redisUrlWithModel.substring(0, idx);
            redisUrl = redisUrlWithModel.substring(idx + 1);
        }
        // If the line still holds unfilled {{...}} placeholders, the values come from the
        // variables instead; read failures are only logged and keep the earlier value.
        if (StringUtils.isEmpty(redisUrl) || redisUrl.contains("{{")) {
            try {
                redisUrl = ZKHelper.getData(ZKHelper.getCommonVarPath("redis.serversForCache.ip_port"));
            } catch (Exception e) {
                LOGGER.info("get redis.serversForCache.ip_port from zk error: " + e.getMessage());
            }
        }
        if (StringUtils.isEmpty(model) || model.contains("{{")) {
            try {
                model = ZKHelper.getData(ZKHelper.getCommonVarPath("redis.session.mode"));
            }
            catch (Exception e) {
                LOGGER.info("get redis.session.mode from zk error: " + e.getMessage());
            }
        }
        // The mode is added only when non-empty; the url and password are added by getDisplayUrl.
        if (StringUtils.isNotEmpty(model)) {
            res.put(MODEL, model);
        }
        getDisplayUrl(res, redisUrl);
        return res;
    }

    public static JSONObject get(SqlHelper database) {
        JSONObject res = MCInitDBHelper.getSelfConfigs(database, MODEL, URL, HOST, PORT);
        String host = res.getString(HOST);
        // A stored host and port replace any stored url, so host h with port 6379 gives h:6379,
        // and a missing port gives h:null.
        if (StringUtils.isNotEmpty(host)) {
            res.put(URL, host + MCInitAllHelper.URL_SEP + res.get(PORT));
        }
        if (Objects.nonNull(res.get(URL))) {
            MCInitRedisHelper.getDisplayUrl(res, res.getString(URL));
        }
        return res;
    }

    static void deploy(Map<String, String> kv) {
        kv.put(ZKHelper.getCommonPropPath("redis.properties"),
            "redis.serversForCache={{redis.session.mode}}:{{redis.serversForCache.ip_port}}\n" +
                "redis.serversForSession={{redis.session.mode}}:{{redis.serversForSession.ip_port}}\n" +
                "redis.pool.maxTotal=200\n" + "redis.defaulttimeout=28800");

        JSONObject cache = ZKHelper.getCache(KEY);
        // The same combined address is written for both the cache servers and the session servers.
        String url = getEncryptedUrl(cache);
        kv.put(ZKHelper.getCommonVarPath("redis.session.mode"), cache.getString(MODEL));
        kv.put(ZKHelper.getCommonVarPath("redis.serversForCache.ip_port"), url);
        kv.put(ZKHelper.getCommonVarPath("redis.serversForSession.ip_port"), url);
    }

    static void save(JSONObject cfs) {
        JSONObject cache = ZKHelper.getCache(KEY);
        cfs.put(MODEL, cache.getString(MODEL));
        // The saved url carries the encoded password, and cfs gets no separate password field.
        cfs.put(URL, getEncryptedUrl(cache));
    }

    /**
     * Splits at the first '/', so h:6379/abc yields url h:6379 and password abc, with the password
     * kept as stored; a value without '/' sets only the url and leaves any earlier password field
     * alone.
     */
    private static void getDisplayUrl(JSONObject res, String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        int idx = url.indexOf(MCInitAllHelper.PWD_SEP);
        if (idx == -1) {
            res.put(URL, url);
        } else {
            res.put(URL, url.substring(0, idx));
            res.put(PWD, url.substring(idx + 1));
        }
    }

    /**
     * Encodes the password only when Encrypters does not already report it encrypted, so a value
     * read back by get and saved again is not encoded twice. With no password the url is returned
     * unchanged and may be null.
     */
    private static String getEncryptedUrl(JSONObject redis) {
        String url = redis.getString(URL);
        String pwd = redis.getString(PWD);
        if (StringUtils.isNotEmpty(pwd)) {
            if (!Encrypters.isEncrypted(pwd)) {
                pwd = Encrypters.encode(pwd); // 加密
            }
            url = url + MCInitAllHelper.PWD_SEP + pwd;
        }
        return url;
    }

    public static void check(JSONObject data) {
        if (LoginUtils.isMCSingleMode()) {
            return;
        }
        String redisUrl = data.getString(URL);
        String pwd = data.getString(PWD);
        try {
            String model = data.getString(MODEL);
            // Any mode other than cluster, including a missing one, goes to the single-node check.
            if (MODEL_CLUSTER.equals(model)) {
                checkCluster(redisUrl, pwd);
            } else {
                checkSingle(model, redisUrl, pwd);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(
                ResManager.loadKDString("Redis连接失败：", "MCInitRedisHelper_0", "bos-mc-init") + e.getMessage());
        }
    }

    /**
     * logUrl is built before the password is added, so the log line carries none. The password is
     * decoded before it is appended. The client then writes and deletes the key redisurl, so a
     * pass shows that the connection can both write and delete.
     */
    private static void checkSingle(String model, String url, String pwd) {
        // 日志中不输出密码
        String logUrl = model + ":" + url;
        if (StringUtils.isNotEmpty(pwd)) {
            url = url + MCInitAllHelper.PWD_SEP + Encrypters.decode(pwd);
        }

        String wholeUrl = model + ":" + url;
        LOGGER.info("Check redis single url ==> " + logUrl);
        JedisClient client = null;
        try {
            client = RedisFactory.getJedisClient(wholeUrl);
            String key = "redisurl";
            client.set(key, url);
            client.del(key);
        } finally {
            if (Objects.nonNull(client)) {
                client.close();
            }
        }
    }

    private static void checkCluster(String url, String pwd) throws Exception {
        // Every address in the url becomes a cluster seed node; a format error throws, and check
        // wraps it in an MCInitException.
        List<MCAddress> addresses = MCAddress.convert(url);
        Set<HostAndPort> nodes = new HashSet<>(addresses.size());
        for (MCAddress adr : addresses) {
            nodes.add(new HostAndPort(adr.getHost(), adr.getPort()));
        }

        LOGGER.info("Check redis cluster url ==> " + url);
        JedisCluster client = null;
        try {
            // With no password the library defaults are used; otherwise this passes 2000 and 1000
            // as the connection and socket timeouts and 5 as the maximum attempts, together with a
            // default pool config. The password is decoded first, as in checkSingle.
            client = StringUtils.isEmpty(pwd) ? new JedisCluster(nodes) :
                    new JedisCluster(nodes, 2000, 1000, 5, Encrypters.decode(pwd), new JedisPoolConfig());
            String key = "redisurl";
            client.set(key, url);
            client.del(key);
        } finally {
            if (Objects.nonNull(client)) {
                client.close();
            }
        }
    }

    static void setFieldDict() {
        MCInitAllHelper.FIELD_DICT.put(MODEL, ResManager.loadKDString("Redis模式", "MCInitRedisHelper_1", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(URL, ResManager.loadKDString("Redis地址", "MCInitRedisHelper_2", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResManager.loadKDString("Redis密码", "MCInitRedisHelper_3", "bos-mc-init"));
    }
}
