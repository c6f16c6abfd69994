/*
 * Connects to a relational database described by a JSON map held in a ZooKeeper-backed cache, runs
 * KSQL translated for that database type, and prepares it for initialization. Constructors
 * normalize the map and call setDatabaseInfo, which fills the connection fields and parses the
 * address list. When connecting or querying fails, the error text is matched against the instance
 * or table name. A match sets the need-create-database and need-create-table flags, which are
 * written back to the shared cache. exeSqlFile then restores the schema with external mysql or
 * pg_restore tools, using the host and port chosen by setWriteable.
 */
package kd.bos.mc.init.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.MCAddress;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class SqlHelper {

    private MCDBType type;
    private String host;
    private int port;
    private String urls;
    private String originUrls;
    private String username;
    private String psd;
    private String instance;
    private Connection connection;
    /**
     * The same map that is persisted under the doDatabase key; setNeedCreateDB and setNeedCreateTB
     * mutate it and write it back, so it must be the object that was loaded or stored.
     */
    private JSONObject cache;

    private boolean isTestConnection = false;
    private boolean isNeedCreateDB = false;
    private boolean isNeedCreateTB = false;

    /**
     * Parsed from urls in setDatabaseInfo; the first entry supplies the initial host and port, and
     * setWriteable walks all entries.
     */
    private List<MCAddress> addresses;

    private static final String KEY_TYPE = "dbtype";
    private static final String KEY_HOST = "dbhost";
    private static final String KEY_PORT = "dbport";
    private static final String KEY_URL = "dburl";
    private static final String KEY_INSTANCE = "dbinstance";
    private static final String KEY_USERNAME = "dbuser";
    private static final String KEY_PWD = "dbpassword";
    private static final String KEY_DATABASE = "doDatabase";
    private static final String KEY_NEED_CREATE_DB = "needCreateDB";
    private static final String KEY_NEED_CREATE_TB = "needCreateTB";

    private static final String DEFAULT_DB_ERROR_CODE = "300";
    private static final String DB_CONNECT_ERROR_DESC = "数据库连接失败，请检查配置参数。";
    private static final String DB_NOT_EXIST_ERROR_DESC = "指定实例不存在，初始化操作将执行建库。";
    private static final String TB_NOT_EXIST_ERROR_DESC = "指定实例无相关数据表，初始化操作将执行建库。";
    private static final String TB_NOT_EXIST_ERROR_TAG = "exist";

    private static final Pattern PATTERN_TABLE = Pattern.compile("t_(_|[a-zA-Z])+");
    private static final String DB_FILE_MC_SQL = "mc.sql";
    private static final String DB_FILE_MC_DUMP = "mc.dump";
    private static final int TIMEOUT_DEFAULT = 3000; // 默认连接超时时间
    private static final Log LOGGER = LogFactory.getLog(SqlHelper.class);

    public SqlHelper() throws MCInitException {
        // Reads the map that a previous constructor stored with cached set to true, so this form
        // depends on that one having run first.
        this.cache = ZKHelper.getCache(KEY_DATABASE);
        setDatabaseInfo(cache);
    }

    public SqlHelper(JSONObject data) throws MCInitException {
        this(data, true);
    }

    /**
     * 构造方法
     * @param data 数据库源信息
     * @param cached 是否需要缓存。true：需要，false：不需要
     * @throws MCInitException
     */
    public SqlHelper(JSONObject data, boolean cached) throws MCInitException {
        JSONObject cache = new JSONObject();
        cache.put(KEY_TYPE, data.get(KEY_TYPE));
        // Accepts either dbhost or the legacy key derived by replacing host with ip, i.e. dbip;
        // dbhost wins when both are present.
        cache.put(KEY_HOST, data.getOrDefault(KEY_HOST, data.get(KEY_HOST.replace("host", "ip"))));
        cache.put(KEY_PORT, data.get(KEY_PORT));
        cache.put(KEY_URL, data.get(KEY_URL));
        // Falls back to the key dbinsatnce when dbinstance is absent.
        cache.put(KEY_INSTANCE, data.getOrDefault(KEY_INSTANCE, data.get("dbinsatnce")));
        cache.put(KEY_USERNAME, data.get(KEY_USERNAME));
        // Both flags start false for a fresh map; only connect and query failures set them later.
        cache.put(KEY_NEED_CREATE_DB, false);
        cache.put(KEY_NEED_CREATE_TB, false);
        cache.put(KEY_PWD, data.get(KEY_PWD));
        setDatabaseInfo(cache);
        if (cached) {
            ZKHelper.setCache(KEY_DATABASE, cache);
        }
        this.cache = cache;
    }

    private void setDatabaseInfo(JSONObject info) {
        this.type = MCDBType.getByCode(info.getString(KEY_TYPE));
        this.host = info.getString(KEY_HOST);
        this.port = info.getIntValue(KEY_PORT);
        this.instance = info.getString(KEY_INSTANCE);
        this.username = info.getString(KEY_USERNAME);
        this.psd = info.getString(KEY_PWD);
        this.originUrls = info.getString(KEY_URL);
        // An explicit dburl takes precedence; otherwise the URL list is built from the single host
        // and port.
        if (StringUtils.isEmpty(originUrls)) {
            this.urls = MCDBType.getURLs(host, port);
            this.originUrls = this.urls;
        } else {
            this.urls = originUrls;
        }
        try {
            this.addresses = MCAddress.convert(urls);
            this.urls = MCAddress.toString(addresses);
            // Host and port are overwritten from the first parsed address, so with a dburl the
            // dbhost and dbport values are effectively ignored. An empty list or bad format
            // surfaces here as the address-format error.
            MCAddress mcAddress = addresses.get(0);
            this.host = mcAddress.getHost();
            this.port = mcAddress.getPort();
        } catch (Exception e) {
            throw new MCInitException("服务地址格式有误，请检查。");
        }
        this.isNeedCreateDB = info.getBooleanValue(KEY_NEED_CREATE_DB);
        this.isNeedCreateTB = info.getBooleanValue(KEY_NEED_CREATE_TB);
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setTestConnection(boolean testConnection) {
        this.isTestConnection = testConnection;
    }

    /**
     * Besides the field, persists the flag to the shared cache so later helpers built from it see
     * the same decision.
     */
    private void setNeedCreateDB(boolean needCreateDB) {
        this.isNeedCreateDB = needCreateDB;
        cache.put(KEY_NEED_CREATE_DB, needCreateDB);
        ZKHelper.setCache(KEY_DATABASE, cache);
    }

    private void setNeedCreateTB(boolean needCreateTB) {
        this.isNeedCreateTB = needCreateTB;
        cache.put(KEY_NEED_CREATE_TB, needCreateTB);
        ZKHelper.setCache(KEY_DATABASE, cache);
    }

    public MCDBType getType() {
        return type;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getUsername() {
        return this.username;
    }

    public String getInstance() {
        return this.instance;
    }

    public String getOriginUrls() {
        return this.originUrls;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isNeedCreateDB() {
        return isNeedCreateDB;
    }

    public boolean isNeedCreateTB() {
        return isNeedCreateTB;
    }

    public String getEncryptedPassword() {
        return Encrypters.encode(this.psd);
    }

    /**
     * 获取SQL
     *
     * @param sql KSQL命令
     * @return 标准SQL命令
     */
    private String getSql(final String sql) {
        try {
            // Translation failures, including a null type, are rewrapped as MCInitException
            // carrying the translator message.
            return trans(sql, this.type.getType4KSQL());
        } catch (Exception e) {
            throw new MCInitException("KSQL翻译失败：" + e.getMessage());
        }
    }

    private List<JSONObject> getQueryResults(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        List<JSONObject> results = new ArrayList<>(count);
        while (rs.next()) {
            JSONObject result = new JSONObject();
            for (int i = 1; i <= count; ++i) {
                // Keys are lowercased column labels, so callers look up fields in lowercase; two
                // columns with the same name collapse to the later value.
                result.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
            }
            results.add(result);
        }
        return results;
    }

    public void connect(boolean isAutoCommit) throws MCInitException {
        // Idempotent: an open connection is reused and isAutoCommit is ignored in that case.
        if (Objects.nonNull(connection)) {
            return;
        }
        try {
            this.connection = getDBConnection(instance);
            this.connection.setAutoCommit(isAutoCommit);
        } catch (Exception e) {
            String msg = e.getMessage().toLowerCase(Locale.ENGLISH);
            LOGGER.info(String.format("连接实例[%s]抛出异常：%s", instance, msg));
            // Treats any driver message that names the instance as "database does not exist".
            // Outside test mode it returns with connection still null, so query, execute and
            // update then return empty results, false or 0 instead of throwing.
            if (msg.contains(instance.toLowerCase(Locale.ENGLISH))) {
                // 指定实例不存在，初始化操作将执行建库
                this.setNeedCreateDB(true);
                this.setNeedCreateTB(true);
                if (this.isTestConnection) {
                    throw new MCInitException(DEFAULT_DB_ERROR_CODE, DB_NOT_EXIST_ERROR_DESC);
                }
            } else {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                // 数据库连接失败，请检查配置参数
                throw new MCInitException(DB_CONNECT_ERROR_DESC);
            }
        }
    }

    private Properties getDBProperties(String instance) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", this.type.getDriver());
        prop.setProperty("url", this.type.getURL(this.urls, instance));
        prop.setProperty("user", this.username);
        prop.setProperty("password", this.psd);
        // Oracle takes the service from the URL alone, so no database property is added for it or
        // for an empty instance.
        if (StringUtils.isNotEmpty(instance) && MCDBType.ORACLE != this.type) {
            prop.setProperty("database", instance);
        }
        return prop;
    }

    private Connection getDBConnection(String instance) throws Exception {
        Properties prop = this.getDBProperties(instance);
        // The same value, 3000, is supplied under three driver-specific timeout keys, since each
        // driver reads only the key it knows.
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();

        String url = prop.getProperty("url");
        LOGGER.info("Using JDBC: " + url);
        
        // The URL is validated before the MySQL suffix is appended. The suffix encodes the plus
        // sign as %2B, giving serverTimezone=GMT+8 once decoded.
        type.checkInvalidUrl(url);
        if (this.type == MCDBType.MYSQL) {
            url = url + "?serverTimezone=GMT%2B8";
        }
        return driver.connect(url, prop);
    }

    public List<JSONObject> query(String sql){
        return query(sql, false);
    }

    public List<JSONObject> query(String sql, boolean autoClose) {
        // Lazily connects in autocommit mode; a second null check covers the missing-instance case
        // where connect returns without a connection.
        if (Objects.isNull(this.connection)) {
            this.connect(true);
        }
        if (Objects.isNull(this.connection)) {
            return new ArrayList<>();
        }
        List<JSONObject> queryResults;
        try (PreparedStatement stat = this.connection.prepareStatement(this.getSql(sql));
             ResultSet rs = stat.executeQuery()) {
            queryResults = this.getQueryResults(rs);
        } catch (Exception e) {
            // The first t_ name in the SQL is compared with the lowercased error text; if none is
            // found, the tag "exist" is used. Example: SELECT * FROM t_mc_user failing with "table
            // t_mc_user doesn't exist" marks tables for creation and yields an empty list.
            String table = getTableName(sql);
            String msg = e.getMessage();
            if (msg.toLowerCase(Locale.ENGLISH).contains(table)) {
                // 指定实例无相关数据表，初始化操作将执行建库。
                this.setNeedCreateTB(true);
                if (this.isTestConnection) {
                    throw new MCInitException(DEFAULT_DB_ERROR_CODE, TB_NOT_EXIST_ERROR_DESC);
                }
                return new ArrayList<>();
            }
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(msg);
        } finally {
            // Runs on success and on failure, so with autoClose the connection is gone after every
            // call and the next call reconnects.
            if(autoClose){
                close();
            }
        }
        return queryResults;
    }

    public boolean execute(String sql) {
        return execute(sql, new Object[0]);
    }

    public boolean execute(String sql, Object[] params) {
        if (Objects.isNull(this.connection)) {
            this.connect(true);
        }
        if (Objects.isNull(this.connection)) {
            return false;
        }
        // Unlike query and update, the SQL is sent untranslated, so it must already be in the
        // target dialect. Parameters bind 1-based in array order.
        try (PreparedStatement stat = this.connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stat.setObject(i + 1, params[i]);
            }
            return stat.execute();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(e.getMessage());
        }
    }

    public int update(String sql) {
        if (Objects.isNull(this.connection)) {
            this.connect(true);
        }
        if (Objects.isNull(this.connection)) {
            return 0;
        }
        // Returns the driver's affected-row count for the translated statement.
        try (PreparedStatement statement = this.connection.prepareStatement(getSql(sql))) {
            return statement.executeUpdate();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(e.getMessage());
        }
    }

    public void commit() {
        if (Objects.isNull(this.connection)) {
            return;
        }
        // Errors are only logged, so callers cannot tell a failed commit from a successful one;
        // the same holds for rollback.
        try {
            this.connection.commit();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void rollback() {
        if (Objects.isNull(this.connection)) {
            return;
        }
        try {
            this.connection.rollback();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void close() {
        if (Objects.isNull(this.connection)) {
            return;
        }
        try {
            this.connection.close();
            // The field is cleared only after a successful close, which lets connect open a fresh
            // connection next time.
            this.connection = null;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void exeSqlFile(final String instance) throws Exception {
        // The OS check is a substring match on the lowercased os.name, so any name containing
        // "win" selects the Windows command.
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        String[] commands = isWindows ? this.exeSqlFile4Windows(instance) : this.exeSqlFile4Linux(instance);
        ProcessHelper processHelper = new ProcessHelper(commands);
        // pg_restore reads the password from PGPASSWORD, so it runs without prompting; other tools
        // ignore the variable.
        processHelper.setEnv("PGPASSWORD", this.psd);
        boolean success = processHelper.execute();
        if (success) {
            return;
        }
        String message = processHelper.getMessage();
        // For non-PostgreSQL types, any failure reported by the process is fatal, with its full
        // output as the message.
        if (MCDBType.PG != this.type) {
            throw new Exception(message);
        }
        if (StringUtils.isEmpty(message)) {
            return;
        }
        String[] logs = message.split("\n");
        List<String> errs = new ArrayList<>(logs.length);
        for (String log : logs) {
            log = log.toLowerCase();
            // pg_restore with -c and --if-exists still reports lines for objects that already
            // exist. Lines containing "already exists", and lines without "error", are dropped,
            // and only the remaining lines fail the restore.
            if (!log.contains("error") || log.contains("already exists")) {
                continue;
            }
            errs.add(log);
        }
        if (errs.isEmpty()) {
            return;
        }
        throw new Exception(String.join("\n", errs));
    }

    private String[] exeSqlFile4Windows(final String instance) throws Exception {
        String[] commands;
        String sqlDir = getPath(getSqlDir(), false);
        String toolPath = getPath(getToolDir(), false);
        switch (this.type) {
            case MYSQL:
                // The mysql client gets the password on the command line and runs source on mc.sql
                // against the database named by instance.
                commands = new String[]{
                        toolPath + "mysql", "-h" + host, "-u" + username, "-p" + psd,
                        "-P" + port, "--default-character-set=utf8",
                        "-e", "source " + sqlDir + DB_FILE_MC_SQL,
                        String.valueOf(instance)
                };
                break;
            case ORACLE:
                throw new Exception("暂不支持Oracle数据库类型执行建库。");
            default:
                throw new Exception("不支持的数据库类型。");
        }
        return commands;
    }

    private String[] exeSqlFile4Linux(final String instance) throws Exception {
        String[] commands;
        String sqlDir = getPath(getSqlDir(), false);
        String toolsPath = getPath(getToolDir(), false);
        switch (this.type) {
            case MYSQL:
                StringBuilder cmd = new StringBuilder();
                // The script reads host, database, user, password and port from positional
                // parameters $1 to $5 rather than from text spliced into it. The quoted expansions
                // keep those values as single words.
                cmd.append("DB_HOST=\"$1\"").append("\n");
                cmd.append("DB_NAME=\"$2\"").append("\n");
                cmd.append("DB_USER=\"$3\"").append("\n");
                cmd.append("DB_PASS=\"$4\"").append("\n");
                cmd.append("DB_PORT=\"$5\"").append("\n");
                cmd.append(toolsPath).append("mysql -u\"$DB_USER\" -P\"$DB_PORT\" -p\"$DB_PASS\" -h \"$DB_HOST\" --default-character-set=utf8 \"$DB_NAME\" <<EOF \n");
                cmd.append("source ").append(sqlDir).append(DB_FILE_MC_SQL).append(";\nEOF\n");
                cmd.append("exit; \n");
                // "bash" fills $0, so the following five values become $1 to $5 in the order the
                // script expects.
                commands = new String[]{"/bin/bash", "-c", cmd.toString(), "bash",
                        String.valueOf(this.host), String.valueOf(instance), String.valueOf(this.username),
                        String.valueOf(this.psd), String.valueOf(this.port)};
                break;
            case ORACLE:
                throw new Exception("暂不支持Oracle数据库类型执行建库。");
            case PG:
                // Restores mc.dump into instance. -c with --if-exists drops objects before
                // recreating them, and --no-owner with --role makes the connecting user own the
                // objects.
                commands = new String[]{
                        toolsPath + "pg_restore",
                        "--no-owner",
                        "-c",
                        "--if-exists",
                        "--no-data-for-failed-tables",
                        "--role",
                        this.username,
                        "-h", this.host,
                        "-p", String.valueOf(this.port),
                        "-U", this.username,
                        "-d", instance,
                        "-v", sqlDir + DB_FILE_MC_DUMP
                };
                break;
            default:
                throw new Exception("不支持的数据库类型。");
        }
        return commands;
    }

    private static String getToolDir() {
        return getLocalDir() + File.separator + "tools";
    }

    private static String getSqlDir() {
        return getLocalDir() + File.separator + "db" + File.separator + "mc";
    }

    /**
     * Returns the parent of the working directory, e.g. user.dir /opt/mc/bin gives /opt/mc, so
     * tools and scripts are looked up in /opt/mc/tools and /opt/mc/db/mc. It stays empty if the
     * working directory is not a directory.
     */
    private static String getLocalDir() {
        String path = StringUtils.getEmpty();
        String userDir = System.getProperty("user.dir");
        if (!userDir.endsWith("/") && !userDir.endsWith("\\")) {
            userDir = userDir + File.separator;
        }
        File root = new File(userDir);
        if (root.isDirectory()) {
            path = root.getParent();
        }

        return path;
    }

    /**
     * Directories get a trailing separator so a file name can be appended directly.
     */
    private static String getPath(String path, boolean isFile) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        if (!isFile && !path.endsWith("/") && !path.endsWith("\\")) {
            path = path + File.separator;
        }
        return getCorrectPath(path, null);
    }

    private static String getCorrectPath(String path, String separator) {
        if (StringUtils.isEmpty(path)) {
            return StringUtils.getEmpty();
        }
        if (StringUtils.isEmpty(separator)) {
            separator = File.separator;
        }
        // Runs of either slash collapse to one platform separator, e.g. a//b\c becomes a/b/c on
        // Linux. quoteReplacement keeps a backslash from being read as an escape.
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
    }

    private static String getTableName(String sql) {
        // The match is case-sensitive and stops at digits, e.g. t_mc2_x yields t_mc.
        Matcher matcher = PATTERN_TABLE.matcher(sql);
        if (matcher.find()) {
            return matcher.group();
        }
        return TB_NOT_EXIST_ERROR_TAG;
    }

    public void setWriteable() {
        if (addresses.isEmpty()) {
            return;
        }
        String originInstance = this.instance;
        // A database that does not exist yet cannot be opened, so the write test connects to the
        // postgres database instead.
        if (this.isNeedCreateDB) {
            this.instance = ZKHelper.PG_INSTANCE_DEFAULT;
        }
        // Stops at the first address that passes the test. host, port and urls are left at that
        // address, or at the last one tried, and exeSqlFile later uses them.
        for (MCAddress address : addresses) {
            this.host = address.getHost();
            this.port = address.getPort();
            this.urls = address.toString();
            if (isWriteable()) {
                break;
            }
        }
        // Restores the caller's instance whichever address was chosen.
        this.instance = originInstance;
    }

    private boolean isWriteable() {
        LOGGER.info("测试写库，urls=" + urls);
        // Failures that connect throws, other than a missing instance, are outside the try below
        // and propagate to setWriteable.
        this.connect(true);
        String testTable = "CREATE TABLE T_MC_TEST (FID BIGINT NOT NULL);";
        String dropTestTable = "DROP TABLE T_MC_TEST;";
        // A null connection, left when the instance is missing, makes createStatement fail inside
        // the inner try, so the test returns false.
        try (Connection connection = this.getConnection()) {
            try (Statement st = connection.createStatement()) {
                // Writability is shown by creating and dropping a scratch table; a read-only node
                // fails on the CREATE.
                st.execute(testTable);
                st.execute(dropTestTable);
                LOGGER.info("测试写库完成，urls=" + urls);
            } catch (Exception e) {
                LOGGER.info("测试写库抛出异常：" + e.getMessage());
                return false;
            }
        } catch (Exception ex) {
            LOGGER.info("测试写库抛出异常：" + ex.getMessage());
            return false;
        } finally {
            // Try-with-resources has already closed the connection; this close clears the field so
            // the next address gets a new connection.
            this.close();
        }
        return true;
    }

    private static String trans(String sql, int dbType) throws SqlTranslateException {
        LOGGER.info(dbType + "：转换前KSQL：" + sql);
        String tranSql = sql;
        try {
            tranSql = TransUtil.translate(sql, dbType);
        } catch (NoSuchMethodError e) {
            LOGGER.info("Translate error: " + e.getMessage());
        }
        // 空字符串字面量替换为单个空格
        tranSql = tranSql.replace("''", "' '");
        LOGGER.info(dbType + "：转换后KSQL：" + tranSql);
        return tranSql;
    }

}
