/*
 * Manages MC's own database. get reads the connection for the sys route from tenant data, init
 * creates the database and tables when SqlHelper reports they are needed, and save writes the
 * connection row, self-config values and common config in one transaction. doSetting calls init
 * before save. Self-config is a two-table key/value store: t_mc_selfconf_l maps each fkey to an
 * fid, and t_mc_selfconf holds the fvalue for that fid. check probes a connection by reading one
 * self-config key.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.utils.MCDBType;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.time.DateFormatUtils;

public class MCInitDBHelper {

    // 字段Key
    public static final String KEY = "doDatabase";

    /**
     * Public so callers can strip it from data sent back to the client.
     */
    public static final String PWD = "dbpassword";

    // 字段内置标准名称
    private static final String TYPE = "dbtype";

    private static final String HOST = "dbhost";

    private static final String PORT = "dbport";

    private static final String INSTANCE = "dbinstance";

    private static final String USER = "dbuser";

    private static final String NAME = "dbname";

    private static final String CONNECTION = "dbconnection";

    private static final String URL = "dburl";

    /**
     * The fields the database step collects, in input order; setFieldDict supplies a display name
     * for each.
     */
    public static final String[] PARAMS = {TYPE, HOST, PORT, INSTANCE, USER, PWD};

    // MC配置数据所属库路由键
    private static final String MC_ROUTE_KEY = "sys";

    // mc数据库连接初始化ID
    private static final long CONNECTION_ID_DEFAULT = 1;

    private static final Log LOGGER = LogFactory.getLog(MCInitDBHelper.class);

    public static JSONObject get(HttpServletRequest request) {
        JSONObject prop = MCInitZKHelper.getTenantData(request);
        JSONObject res = new JSONObject();
        // Only a null instance list returns early; otherwise the result always gets clusterName
        // and tenantCode even when no instance matches.
        if(Objects.isNull(prop.get("instancelist"))){
            return res;
        }
        // 获取预设database
        JSONArray instances = prop.getJSONArray("instancelist");
        for (Object it : instances) {
            JSONObject ins = (JSONObject)it;
            // Only the first instance whose routekey equals the sys route key is used; the loop
            // breaks after filling it.
            if(Objects.isNull(ins.get("routekey")) || !ins.getString("routekey").equals(MC_ROUTE_KEY)) {
                continue;
            }
            String mcDbType = prop.getString("mcdbtype");
            String type4Login = ins.getString("dbtype");
            // The type code combines the tenant-level mcdbtype with the instance's own dbtype.
            res.put(TYPE, MCDBType.getCode(mcDbType, type4Login));
            res.put(HOST, ins.get("dbip"));
            res.put(PORT, ins.get("dbport"));
            res.put(USER, ins.get("dbuser"));
            res.put(INSTANCE, ins.get("dbinsatnce"));
            res.put(PWD, Encrypters.decode(ins.getString("dbpassword")));
            Boolean isCluster = ins.getBoolean("isCluster");
            if (Objects.isNull(isCluster)) {
                isCluster = false;
            }
            // Clusters use the stored dburl; otherwise the URL is host and port joined by the
            // separator, for example dbserver and 5432 give dbserver:5432.
            String url =
                isCluster ? ins.getString("dburl") : (res.get(HOST) + MCInitAllHelper.URL_SEP + res.get(PORT));
            res.put(URL, url);
            break;
        }
        res.put("clusterName", Instance.getClusterName());
        // 记录租户编号
        res.put("tenantCode", RevProxyUtil.getTenantCode(request));
        // 记录数据中心id
        String datacenterid = prop.getString("datacenterid");
        if (StringUtils.isNotEmpty(datacenterid)) {
            res.put("accountId", datacenterid);
        }
        return res;
    }

    public static void init() {
        SqlHelper database = new SqlHelper();
        // The need-create flags are read only after check has run its query on this helper.
        check(database);
        boolean needCreateDB = database.isNeedCreateDB();
        boolean needCreateTB = database.isNeedCreateTB();
        database.close();

        // The helper is closed, then switched to write mode before any DDL runs.
        database.setWriteable();
        String instance = database.getInstance();

        // 建库
        if (needCreateDB) {
            LOGGER.info(
                ResManager.loadKDString("执行建库，目标实例：", "MCInitDBHelper_0", "bos-mc-init") + instance);
            String defaultInstance = StringUtils.getEmpty();
            // CREATE DATABASE is issued while connected to a different instance: the PG default
            // for PG, otherwise the empty value.
            if (MCDBType.PG == database.getType()) {
                defaultInstance = ZKHelper.PG_INSTANCE_DEFAULT;
            }
            database.setInstance(defaultInstance);
            database.execute("create database " + instance);
        }
        // 建表
        if (needCreateTB) {
            LOGGER.info(
                ResManager.loadKDString("执行建表，目标实例：", "MCInitDBHelper_1", "bos-mc-init") + instance);
            try {
                // Tables are created in the target instance by name, because the helper's own
                // instance was switched above when the database was created.
                database.exeSqlFile(instance);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                // The original exception is kept as the cause.
                throw new MCInitException(ResManager.loadKDString("建表失败：", "MCInitDBHelper_2", "bos-mc-init"), e);
            }
        }
    }

    public static void save() {
        SqlHelper database = new SqlHelper();
        // 必须是写库
        database.setWriteable();
        try {
            // All writes below share one transaction that is committed only at the end.
            database.connect(false);
            LOGGER.info(
                ResManager.loadKDString("正在保存MC连接信息...", "MCInitDBHelper_3", "bos-mc-init"));
            saveDbConnection(database);

            LOGGER.info(
                ResManager.loadKDString("正在保存MC自身配置...", "MCInitDBHelper_4", "bos-mc-init"));
            JSONObject cfs = new JSONObject();
            // 其他配置补充
            JSONObject data = ZKHelper.getCache(MCInitOtherHelper.KEY_URL);
            // The service URL comes from the cached URL step and is stored both as a self-config
            // and as the common mc.server.url entry.
            String url = data.getString(MCInitOtherHelper.MC_SERVICE_URL);
            cfs.put(MCInitOtherHelper.MC_SERVICE_URL, url);
            cfs.put(NAME, database.getInstance());
            cfs.put(CONNECTION, String.valueOf(CONNECTION_ID_DEFAULT));
            // cfs is passed to the MQ and Redis helpers before it is written, so their save
            // methods can add to it.
            MCInitMQHelper.save(cfs);
            MCInitRedisHelper.save(cfs);
            saveSelfConfigs(database, cfs);

            LOGGER.info(
                ResManager.loadKDString("正在保存MC公共配置...", "MCInitDBHelper_5", "bos-mc-init"));
            Map<String, String> commonConfigs = new HashMap<>();
            commonConfigs.put("mc.server.url", url);
            updateCommonConfigs(database, commonConfigs);

            database.commit();
        } catch (MCInitException e) {
            // Only an MCInitException triggers a rollback here; close runs in every case.
            database.rollback();
            throw e;
        } finally {
            database.close();
        }
    }

    public static void check(SqlHelper database) {
        // Reading the service URL key makes this a query against both self-config tables, so it
        // acts as a connection and schema probe.
        JSONObject json = getSelfConfigs(database, MCInitOtherHelper.MC_SERVICE_URL);
        LOGGER.info("Check database result: " + json);
    }

    static void setFieldDict() {
        MCInitAllHelper.FIELD_DICT.put(TYPE,
            ResManager.loadKDString("数据库类型", "MCInitDBHelper_6", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(HOST, ResManager.loadKDString("数据库地址", "MCInitDBHelper_7", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(PORT, ResManager.loadKDString("数据库端口", "MCInitDBHelper_8", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(INSTANCE,
            ResManager.loadKDString("数据库实例", "MCInitDBHelper_9", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(USER, ResManager.loadKDString("数据库用户", "MCInitDBHelper_10", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(PWD, ResManager.loadKDString("数据库密码", "MCInitDBHelper_11", "bos-mc-init"));
    }

    private static void saveDbConnection(SqlHelper database) {
        MCDBType type = database.getType();
        String instance = database.getInstance();
        String now = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        String psd = database.getEncryptedPassword();

        // 是否为集群模式数据库，0-单实例，1-集群实例
        String[] urls = database.getOriginUrls().split(",");
        // Cluster mode is inferred from the origin URL list: for example, "h1:1521,h2:1521" splits
        // into two entries, so isCluster is true and "1" is stored.
        boolean isCluster = (urls.length > 1);
        String isClusterValue = isCluster ? "1" : "0";

        String sql =
            String.format(
                "update t_mc_dbconnection set fenable = '1', fmodifytime = {ts'%s'}, fdbtype = '%s', fip = '%s', fport = %s, fusername = '%s', fpassword = '%s', finstancename = '%s' where FID = %s",
                now, type.getType(), database.getHost(), database.getPort(), database.getUsername(),
                psd, instance, CONNECTION_ID_DEFAULT);
        // Acts as an upsert: if updating FID 1 touches no row, the main row and its zh_CN locale
        // row are inserted.
        if (database.update(sql) <= 0) {
            sql =
                String.format(
                    "insert into t_mc_dbconnection(FID, fnumber, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fdbtype, fip, fport, fusername, fpassword, finstancename) values(%s, 'mc_DB', 'C', 1, 1, '1', {ts'%s'}, {ts'%s'}, 1, '%s', '%s', %s, '%s', '%s', '%s')",
                    CONNECTION_ID_DEFAULT, now, now, type.getType(), database.getHost(),
                    database.getPort(), database.getUsername(), psd, instance);
            database.update(sql);

            sql =
                String.format(
                    "insert into t_mc_dbconnection_l(FPKID, FID, FLocaleID, fname) values(%s, %s, 'zh_CN', 'mc_DB')",
                    CONNECTION_ID_DEFAULT, CONNECTION_ID_DEFAULT);
            database.update(sql);
        }

        // 集群模式下，插入集群相关配置信息
        try {
            sql = String.format("update t_mc_dbconnection set fiscluster = '%s' where fid = %s",
                isClusterValue, CONNECTION_ID_DEFAULT);
            database.update(sql);

            // 非集群模式下不需要插入表t_mc_dbconnection_urls，所以直接退出
            if (!isCluster) {
                return;
            }

            // Old URL entries are deleted first, so the inserts below replace rather than append.
            sql = String.format("delete from t_mc_dbconnection_urls where fid = %s",
                CONNECTION_ID_DEFAULT);
            database.update(sql);

            for (int i = 0; i < urls.length; i++) {
                // Each entry must be host:port; a missing port or a non-numeric port throws and
                // lands in the catch below.
                String[] ipPort = urls[i].split(MCInitAllHelper.URL_SEP);
                String ip = ipPort[0];
                int port = Integer.parseInt(ipPort[1]);

                // Entry ID and sequence are both 1-based; with the example above, h1 is entry 1
                // and h2 is entry 2.
                int index = i + 1;
                sql =
                    String.format(
                        "insert into t_mc_dbconnection_urls(FID, FEntryId, FSeq, fip, fport) values(%s, %s, %s, '%s', %s)",
                        CONNECTION_ID_DEFAULT, index, index, ip, port);
                database.update(sql);
            }
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("集群模式信息更新失败，当前MC可能为旧版本。", "MCInitDBHelper_12", "bos-mc-init"), e);
        }
    }

    /**
     * 获取自身MC配置项，表结构为两级结构，键值
     */
    static JSONObject getSelfConfigs(SqlHelper database, String... keys) {
        JSONObject res = new JSONObject();
        List<String> keyList = new ArrayList<>(keys.length);
        for (String key : keys) {
            // Each key is wrapped in quotes to build the IN list.
            keyList.add(String.format("'%s'", key));
        }
        String sql = String.format("select fkey, fid from t_mc_selfconf_l where fkey in (%s)",
            String.join(",", keyList));
        List<JSONObject> results = database.query(sql);
        Map<String, Long> confIds = new HashMap<>(results.size());
        for (JSONObject rs : results) {
            // If two rows share an fkey, the later row's fid replaces the earlier one.
            confIds.put(rs.getString("fkey"), rs.getLong("fid"));
        }
        if (confIds.isEmpty()) {
            return res;
        }

        // Builds the second IN list by stripping the brackets from the list text: for example,
        // "[11, 12]" becomes "11, 12".
        String valueStr = confIds.values().toString().replaceAll("[\\[\\]]", StringUtils.getEmpty());
        sql = String.format("select fid, fvalue from t_mc_selfconf where fid in (%s)", valueStr);
        results = database.query(sql);
        Map<Long, String> confValues = new HashMap<>(results.size());
        for (JSONObject rs : results) {
            confValues.put(rs.getLong("fid"), rs.getString("fvalue"));
        }
        // Every found key is returned; a key whose fid has no value row maps to null.
        confIds.forEach((k, v) -> res.put(k, confValues.get(v)));
        return res;
    }

    /**
     * 保存自身MC配置项，表结构为两级结构，键值
     */
    private static void saveSelfConfigs(SqlHelper database, JSONObject configs) {
        List<String> keyList = new ArrayList<>(configs.size());
        for (String key : configs.keySet()) {
            keyList.add(String.format("'%s'", key));
        }
        String sql = String.format("select fkey, fid from t_mc_selfconf_l where fkey in (%s)",
            String.join(",", keyList));
        List<JSONObject> results = database.query(sql);
        // Matching keys are removed from the caller's configs as they are updated, so configs is
        // mutated and only new keys remain afterwards.
        for (JSONObject rs : results) {
            String key = rs.getString("fkey");
            // 已存在的配置项更新后从待插入项中移除
            database.execute("update t_mc_selfconf set fvalue = ? where fid = ?",
                new Object[] {String.valueOf(configs.remove(key)), rs.get("fid")});
        }
        if (configs.isEmpty()) {
            return;
        }

        List<Object[]> selfConfValues = new ArrayList<>();
        List<Object[]> selfConfLValues = new ArrayList<>();
        configs.forEach((k, v) -> {
            // New keys get a random 15-digit fid shared by the value row and the key row, plus a
            // random 12-character locale primary key.
            long fid = Long.parseLong(StringUtils.randomNumber(15));
            String pkId = StringUtils.randomWord(12);
            selfConfValues.add(new Object[] {fid, String.valueOf(v)});
            selfConfLValues.add(new Object[] {pkId, fid, k});
        });

        // All value rows are inserted before any key rows.
        for (Object[] value : selfConfValues) {
            database.execute("insert into t_mc_selfconf(FID, fvalue) values (?, ?)", value);
        }
        for (Object[] value : selfConfLValues) {
            database.execute(
                "insert into t_mc_selfconf_l(FPKID, FID, FLocaleID, fkey) values (?, ?, 'zh_CN', ?)", value);
        }
    }

    /**
     * 更新公共配置项
     */
    private static void updateCommonConfigs(SqlHelper database,
                                            Map<String, String> configs) {
        // Only rows that already exist are updated by fnumber; a key with no matching row is not
        // inserted.
        for (Map.Entry<String, String> e : configs.entrySet()) {
            database.execute("update t_mc_commonconf set fvalue=? where fnumber=?",
                new Object[] {String.valueOf(e.getValue()), e.getKey()});
        }
    }
}
