/*
 * Handles message-queue settings for initialization. get reads them back either from the variables
 * kept through ZKHelper or, when given a SqlHelper, from stored self configs. deploy and save take
 * the cached entry under KEY and write it to the store map or to a config object, and check opens
 * a test connection. Input may carry a combined mqurl, which setIpAndPort splits into mqhost and
 * mqport before those fields are used. Both get methods rebuild mqurl from host and port.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MQUtils;
import kd.bos.mc.init.MCAddress;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * @description MQ相关参数配置
 */
public class MCInitMQHelper {
    public final static String KEY = "doMq";
    private final static String TYPE = "mqtype";
    private final static String HOST = "mqhost";
    private final static String PORT = "mqport";
    private final static String USER = "mquser";
    private final static String PWD = "mqpassword";
    private final static String V_HOST = "mqvhost";
    private final static String IP = "mqip";
    private final static String URL = "mqurl";
    /**
     * mqip and mqurl are not in PARAMS: save writes mqip as a copy of the host, and the get
     * methods rebuild mqurl from host and port.
     */
    public final static String[] PARAMS = {TYPE, HOST, PORT, USER, PWD, V_HOST};
    private final static String TYPE_DEFAULT = "rabbitmq";
    private final static Log LOGGER = LogFactory.getLog(MCInitMQHelper.class);

    public static JSONObject get() {
        JSONObject res = new JSONObject();
        String host = ZKHelper.getData(ZKHelper.getCommonVarPath("mq.server.ip"));
        // With no host variable the result is an empty object and no other variable is read.
        if (StringUtils.isEmpty(host)) {
            return res;
        }
        // The type falls back to rabbitmq; the password is not put in the result.
        res.put(TYPE, ZKHelper.getData(ZKHelper.getCommonVarPath("mq.server.type"), TYPE_DEFAULT));
        res.put(HOST, host);
        res.put(PORT, ZKHelper.getData(ZKHelper.getCommonVarPath("mq.server.port")));
        res.put(USER, ZKHelper.getData(ZKHelper.getCommonVarPath("mq.server.user")));
        res.put(V_HOST, ZKHelper.getData(ZKHelper.getCommonVarPath("mq.server.vhost")));
        // Concatenation turns a missing value into the text null, so a host h with no port gives
        // h:null.
        res.put(URL, res.get(HOST) + MCInitAllHelper.URL_SEP + res.get(PORT));
        return res;
    }

    public static JSONObject get(SqlHelper database) {
        JSONObject res = MCInitDBHelper.getSelfConfigs(database,
            TYPE, IP, HOST, PORT, USER, V_HOST);

        // When the stored record has no mqhost, mqip is used in its place, which matches save
        // writing both.
        if (StringUtils.isEmpty(res.getString(HOST))) {
            res.put(HOST, res.get(IP));
        }
        res.put(URL, res.get(HOST) + MCInitAllHelper.URL_SEP + res.get(PORT));
        return res;
    }

    static void deploy(Map<String, String> kv) {
        // The template's placeholders name the variables written below.
        kv.put(ZKHelper.getCommonPropPath("mq.server"), "type={{mq.server.type}}\n" +
            "host={{mq.server.ip}}\n" + "port={{mq.server.port}}\n" + "user={{mq.server.user}}\n" +
            "password={{mq.server.password}}\n" + "vhost={{mq.server.vhost}}");

        JSONObject cache = ZKHelper.getCache(KEY);
        setIpAndPort(cache); // mqurl转mqhost + mqport
        kv.put(ZKHelper.getCommonVarPath("mq.server.type"), cache.getString(TYPE));
        kv.put(ZKHelper.getCommonVarPath("mq.server.ip"), cache.getString(HOST));
        kv.put(ZKHelper.getCommonVarPath("mq.server.port"), cache.getString(PORT));
        kv.put(ZKHelper.getCommonVarPath("mq.server.user"), cache.getString(USER));
        // Only the password is encoded before storage; the other fields are written as entered.
        kv.put(ZKHelper.getCommonVarPath("mq.server.password"), Encrypters.encode(cache.getString(PWD)));
        kv.put(ZKHelper.getCommonVarPath("mq.server.vhost"), cache.getString(V_HOST));
    }

    static void save(JSONObject cfs) {
        JSONObject cache = ZKHelper.getCache(KEY);
        setIpAndPort(cache); // mqurl转mqhost + mqport
        // Copies every cached field, then adds mqip holding the same host so that get(SqlHelper)
        // can fall back to it.
        cfs.putAll(cache);
        cfs.put(IP, cache.get(HOST));
    }

    public static void check(JSONObject data) {
        // Single mode skips the connection test entirely, and so does any MQ type other than
        // rabbitmq.
        if (LoginUtils.isMCSingleMode()) {
            return;
        }
        String mqType = data.getString(TYPE);
        if (!TYPE_DEFAULT.equals(mqType)) {
            return; // 其他MQ不做check
        }

        Connection conn = null;
        Channel channel = null;
        try {
            // This runs inside the try, so a bad mqurl, a non-numeric port from parseInt or any
            // connection error all surface as one MCInitException carrying the cause's message.
            setIpAndPort(data); // 解析mqurl得到mqhost + mqport

            conn = MQUtils.getConnection(data.getString(HOST), Integer.parseInt(data.getString(PORT)),
                data.getString(V_HOST), data.getString(USER), data.getString(PWD), ZKHelper.CONNECTION_TIMEOUT);

            String queueName = "mc.test";
            channel = conn.createChannel();
            // Declares a non-durable, non-exclusive, non-auto-delete queue, publishes one message
            // through the default exchange and then deletes the queue, so a pass shows that
            // declaring, publishing and deleting all work.
            channel.queueDeclare(queueName, false, false, false, null);
            String test = "test for mc initialize";
            channel.basicPublish("", queueName, null, test.getBytes());
            channel.queueDelete(queueName);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(ResManager.loadKDString("MQ连接失败：", "MCInitMQHelper_0", "bos-mc-init") + e.getMessage());
        } finally {
            // The channel and then the connection are closed separately; close failures are only
            // logged, so they never replace the result or the original exception.
            if (null != channel) {
                try {
                    channel.close();
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (IOException e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }

    /**
     * Edits data in place. An empty mqurl leaves host and port as given; otherwise only the first
     * address from MCAddress.convert is used, and a parse failure or an empty list becomes a
     * format error.
     */
    private static void setIpAndPort(JSONObject data) {
        String url = data.getString(URL);
        if (StringUtils.isEmpty(url)) {
            return;
        }

        try {
            List<MCAddress> addresses = MCAddress.convert(url);
            MCAddress mcAddress = addresses.get(0);
            data.put(HOST, mcAddress.getHost());
            data.put(PORT, mcAddress.getPort());
        } catch (Exception e) {
            throw new MCInitException(ResManager.loadKDString("服务地址格式有误，请检查。", "MCInitMQHelper_1", "bos-mc-init"));
        }
    }

    static void setFieldDict() {
        MCInitAllHelper.FIELD_DICT.put(TYPE, ResManager.loadKDString("MQ类型", "MCInitMQHelper_2", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(HOST, ResManager.loadKDString("MQ地址", "MCInitMQHelper_3", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(PORT, ResManager.loadKDString("MQ端口", "MCInitMQHelper_4", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(USER, ResManager.loadKDString("MQ用户", "MCInitMQHelper_5", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResManager.loadKDString("MQ密码", "MCInitMQHelper_6", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(V_HOST, ResManager.loadKDString("MQ虚拟主机", "MCInitMQHelper_7", "bos-mc-init"));
    }
}
