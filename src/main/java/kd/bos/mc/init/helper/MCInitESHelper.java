/*
 * Moves ES and log-service settings between the configuration store reached through ZKHelper and a
 * flat JSONObject keyed by the names in PARAMS. get parses monitor.properties line by line and
 * reads the two log address variables. deploy works the other way: it builds the properties text
 * from the cached entry under KEY and adds path-to-value pairs to the caller's map. setFieldDict
 * registers a display label for each field in MCInitAllHelper.FIELD_DICT.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.init.utils.ZKHelper;

/**
 * @description ES相关参数配置
 */
public class MCInitESHelper {
    /**
     * KEY names the cache entry that deploy reads through ZKHelper.getCache.
     */
    public static final String KEY = "doEs";
    private final static String URL = "esurl";
    private final static String USERNAME = "esusername";
    private final static String PWD = "espassword";
    private final static String LOG_ES = "logesurl";
    private final static String LOG_KAFKA = "logkafkaurl";
    public final static String[] PARAMS = {URL, USERNAME, PWD, LOG_ES, LOG_KAFKA};

    public static JSONObject get() {
        JSONObject res = new JSONObject();

        String monitorProp = ZKHelper.getData(ZKHelper.getCommonPropPath("monitor.properties"));
        for (String prop : monitorProp.split(MCInitAllHelper.ENTER_SEP)) {
            // 仅按第一个等号拆分，值中可能包含等号
            String[] keyValue = prop.split(MCInitAllHelper.PARAM_SEP, 2);
            // A line with no '=' splits into one element and is skipped, and this also covers
            // blank lines; keys other than the three monitor.es ones are ignored.
            if (keyValue.length < 2) {
                continue;
            }
            String key = keyValue[0];
            String value = keyValue[1];
            if ("monitor.es.url".equals(key)) {
                res.put(URL, value);
            } else if ("monitor.es.user".equals(key)) {
                res.put(USERNAME, value);
            } else if ("monitor.es.password".equals(key)) {
                res.put(PWD, value);
            }
        }

        // The log addresses are separate variables rather than lines of monitor.properties, so
        // they are read directly.
        res.put(LOG_ES, ZKHelper.getData(ZKHelper.getCommonVarPath("log.es.ip_port")));
        res.put(LOG_KAFKA, ZKHelper.getData(ZKHelper.getCommonVarPath("log.kafka.ip_port")));

        return res;
    }

    static void deploy(Map<String, String> kv) {
        JSONObject data = ZKHelper.getCache(KEY);

        // The ES user and password are written twice, also as monitor.user and monitor.password,
        // so both pairs hold the same values; a field missing from the cache is formatted as the
        // text null.
        String conf = String.format(
                "monitor.es.url=%s\nmonitor.es.user=%s\nmonitor.es.password=%s\nmonitor.user=%s\nmonitor.password=%s",
                data.get(URL), data.get(USERNAME), data.get(PWD), data.get(USERNAME), data.get(PWD));
        // Map keys are store paths and values are the text to write; this method only fills the
        // map.
        kv.put(ZKHelper.getCommonPropPath("monitor.properties"), conf);

        kv.put(ZKHelper.getCommonVarPath("log.es.ip_port"), data.getString(LOG_ES));
        kv.put(ZKHelper.getCommonVarPath("log.kafka.ip_port"), data.getString(LOG_KAFKA));
    }

    static void setFieldDict() {
        MCInitAllHelper.FIELD_DICT.put(URL, ResManager.loadKDString("ES地址", "MCInitESHelper_0", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(USERNAME, ResManager.loadKDString("ES用户名", "MCInitESHelper_1", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResManager.loadKDString("ES密码", "MCInitESHelper_2", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(LOG_ES, ResManager.loadKDString("ES日志服务地址", "MCInitESHelper_3", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(LOG_KAFKA, ResManager.loadKDString("Kafka日志服务地址", "MCInitESHelper_4", "bos-mc-init"));
    }
}
