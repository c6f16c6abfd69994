/*
 * Drives the MC setup servlet, xdbSetting.do, through the shared McService and checks what it
 * writes to the database tables and to ZooKeeper. It covers the step-by-step wizard with its saved
 * steps, the one-shot doApi into MySQL and PostgreSQL, the choice of a writable host among
 * several, password authentication with its lockout, the messages of the database test and the
 * messages for missing or unreachable settings. ZooKeeper is cleared before each test, and tests
 * that write a database drop it first. The client and its cookies stay the same across all tests.
 */
package kd.bos.mc.init;

import static kd.bos.mc.McService.query64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.encrypt.Encrypters;
import kd.bos.login.utils.ZKUtils;
import kd.bos.mc.McService;
import kd.bos.mc.init.utils.ZKHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MCServerActionTest {

    /**
     * Filled once in start(); every test goes through the same service and HTTP session.
     */
    private static McService SERVICE;

    @BeforeAll
    static void start() throws Exception {
        SERVICE = McService.started();
    }

    @BeforeEach
    void reset() throws Exception {
        // Every test begins with an MC that ZooKeeper holds as not set up. Databases are not reset
        // here.
        McService.resetZk();
    }

    private static String query(String url, String sql) throws Exception {
        // The user follows the URL: a URL containing "mysql", such as MYSQL_URL + "mc_wizard",
        // uses root, and a jdbc:postgresql URL uses postgres.
        try (Connection c = DriverManager.getConnection(url, "root".equals(url) ? "root" : url.contains("mysql") ? "root" : "postgres", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Each row's first column is followed by ';', so one row "mysql" gives "mysql;" and no
            // rows give an empty string, the form the assertions compare against.
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(rs.getString(1)).append(';');
            }
            return sb.toString();
        }
    }

    private static void assertOk(JSONObject res) {
        // errorcode "100" marks success; the whole answer is printed only when the check fails.
        assertEquals("100", res.getString("errorcode"), res::toJSONString);
    }

    @Test
    void wizardStepsAreKeptAndDoSettingCreatesTheMySqlDatabase() throws Exception {
        // The database must not exist, so that doSetting at the end has to create it.
        McService.sql(McService.MYSQL_URL, "root", "", "DROP DATABASE IF EXISTS mc_wizard");
        // Each doNext saves one step, named by conf, with its fields taken from the query.
        assertOk(SERVICE.setting("type=doNext&conf=doUrl&mcserviceurl=http://127.0.0.1:8080"));
        assertOk(SERVICE.setting("type=doNext&conf=doDatabase&dbtype=1&dbhost=127.0.0.1&dbport=3306"
                + "&dbinstance=mc_wizard&dbuser=mc&dbpassword=" + query64(McService.DB_PASSWORD)));
        assertOk(SERVICE.setting("type=doNext&conf=doMq&mqtype=rabbitmq&mqhost=127.0.0.1&mqport=5672"
                + "&mquser=guest&mqvhost=/&mqpassword=" + query64("guest")));
        // Port 6379 is the machine's own Redis, not one that McService starts, and doNext only
        // accepts a Redis it can reach.
        assertOk(SERVICE.setting("type=doNext&conf=doRedis&redismodel=single&redisurl=127.0.0.1:6379"));
        assertOk(SERVICE.setting("type=doNext&conf=doEs&esurl=http://127.0.0.1:9200&esusername=elastic"));

        // Asking for a step by its name returns the saved fields as a JSON string in data.
        assertEquals("http://127.0.0.1:8080", data(SERVICE.setting("type=doUrl")).getString("mcserviceurl"));
        JSONObject database = data(SERVICE.setting("type=doDatabase"));
        assertEquals("mc_wizard", database.getString("dbinstance"));
        assertTrue(!database.containsKey("dbpassword"), "the password is not shown");
        assertEquals("127.0.0.1", data(SERVICE.setting("type=doMq")).getString("mqhost"));
        assertEquals("127.0.0.1:6379", data(SERVICE.setting("type=doRedis")).getString("redisurl"));
        assertEquals("elastic", data(SERVICE.setting("type=doEs")).getString("esusername"));
        // doConfirm returns the fields of all saved steps together, so values from the MQ and
        // database steps both appear.
        JSONObject confirm = data(SERVICE.setting("type=doConfirm"));
        assertEquals("guest", confirm.getString("mquser"));
        assertEquals("mc_wizard", confirm.getString("dbinstance"));

        // Applies the saved steps in one go; the checks below find the database, its rows and the
        // ZooKeeper nodes it created.
        assertOk(SERVICE.setting("type=doSetting"));

        String url = McService.MYSQL_URL + "mc_wizard";
        assertEquals("http://127.0.0.1:8080;", query(url, "SELECT fvalue FROM t_mc_commonconf WHERE fnumber = 'mc.server.url'"));
        assertEquals("mc;mc_wizard;", query(url, "SELECT CONCAT(fusername, ';', finstancename) FROM t_mc_dbconnection"));
        assertEquals("rabbitmq;", query(url, "SELECT v.fvalue FROM t_mc_selfconf v JOIN t_mc_selfconf_l k ON k.fid = v.fid WHERE k.fkey = 'mqtype'"));
        // One audit row, written by this one setup.
        assertEquals("1;", query(url, "SELECT COUNT(*) FROM T_MC_AUDIT_LOG"));

        String zkUrl = ZKHelper.getUrl();
        // The tenant entry is stored in ZooKeeper as a JSON array.
        JSONArray tenant = JSONArray.parseArray(ZKUtils.getZkData(zkUrl, ZKHelper.getCommonPropPath("mc.tenant.mc.data")));
        assertEquals("mysql", tenant.getJSONObject(0).getString("mcdbtype"));
        assertEquals("127.0.0.1", ZKUtils.getZkData(zkUrl, ZKHelper.getCommonVarPath("mq.server.ip")));
        assertEquals("single", ZKUtils.getZkData(zkUrl, ZKHelper.getCommonVarPath("redis.session.mode")));
    }

    @Test
    void doApiSetsUpPostgreSqlInOneRequest() throws Exception {
        // FORCE lets PostgreSQL drop the database even while other sessions are connected to it.
        McService.sql(McService.PG_URL + "postgres", "postgres", "", "DROP DATABASE IF EXISTS mc_api WITH (FORCE)");

        assertOk(SERVICE.api(McService.apiBody("10", "mc_api")));

        String url = McService.PG_URL + "mc_api";
        assertEquals("http://127.0.0.1:8080;", query(url, "SELECT fvalue FROM t_mc_commonconf WHERE fnumber = 'mc.server.url'"));
        assertEquals("postgresql;", query(url, "SELECT fdbtype FROM t_mc_dbconnection"));
        // The stored Redis address is host:port, then "/", then the password encoded with
        // Encrypters, which the request sent only as base64.
        assertEquals("127.0.0.1:6380/" + Encrypters.encode(McService.REDIS_PASSWORD) + ";",
                query(url, "SELECT v.fvalue FROM t_mc_selfconf v JOIN t_mc_selfconf_l k ON k.fid = v.fid WHERE k.fkey = 'redisurl'"));
        String monitor = ZKUtils.getZkData(ZKHelper.getUrl(), ZKHelper.getCommonPropPath("monitor.properties"));
        // monitor.properties holds the Elasticsearch password in plain text, decoded from the
        // base64 in the request.
        assertTrue(monitor.contains("monitor.es.password=es-secret"), monitor);
        assertEquals(1, JSONArray.parseArray(ZKUtils.getZkData(ZKHelper.getUrl(),
                ZKHelper.getCommonPropPath("mc.tenant.mc.data"))).size());
    }

    @Test
    void doSettingWritesThroughTheWritableOneOfSeveralAddresses() throws Exception {
        // The database exists but is empty, so setup runs against an existing instance.
        McService.sql(McService.MYSQL_URL, "root", "", "DROP DATABASE IF EXISTS mc_nodes", "CREATE DATABASE mc_nodes");
        JSONObject body = McService.apiBody("1", "mc_nodes");
        // A comma-separated list whose first address leads through the proxy to the read-only
        // node.
        body.put("dbhost", "127.0.0.1:" + McService.readOnlyMariaDbPort() + ",127.0.0.1:3306");

        assertOk(SERVICE.api(body));

        // The saved port is 3306, so setup skipped the first, read-only address for the writable
        // one.
        assertEquals("3306;", query(McService.MYSQL_URL + "mc_nodes", "SELECT fport FROM t_mc_dbconnection"));
    }

    @Test
    void afterSetupTheDatabasePasswordUnlocksTheStepsAndFiveWrongOnesLockThem() throws Exception {
        assertOk(SERVICE.setUp("mc_auth"));
        // Once the MC is set up, the steps answer 400 until the session has authenticated.
        assertEquals("400", SERVICE.setting("type=doUrl").getString("errorcode"));
        assertEquals("请输入数据库密码。", SERVICE.setting("type=doAuth&dbpassword=").getString("description"));

        String wrong = "type=doAuth&dbpassword=" + query64("wrong");
        // After the first wrong password the message counts 4 tries left.
        assertTrue(SERVICE.setting(wrong).getString("description").contains("4"));
        // A right password resets the count: the loop below again sees 4, 3, 2, 1 left.
        assertEquals("认证成功。", SERVICE.auth().getString("data"));
        assertOk(SERVICE.setting("type=doUrl"));
        // Authentication belongs to the session cookie, so a client without it is still refused.
        assertEquals("400", SERVICE.settingFromAnotherClient("type=doUrl").getString("errorcode"));

        for (int i = 4; i > 0; i--) {
            assertTrue(SERVICE.setting(wrong).getString("description").contains(String.valueOf(i)));
        }
        // The fifth wrong password in a row locks authentication.
        assertEquals("身份认证已锁定，请联系管理员。", SERVICE.setting(wrong).getString("description"));
        // While locked, even the right password is refused, and the steps stay closed.
        assertEquals("身份认证已锁定，请联系管理员。", SERVICE.auth().getString("description"));
        assertEquals("400", SERVICE.setting("type=doUrl").getString("errorcode"));
    }

    @Test
    void doTestDatabaseTellsAMissingDatabaseFromMissingTablesAndABadPassword() throws Exception {
        McService.sql(McService.MYSQL_URL, "root", "", "DROP DATABASE IF EXISTS mc_none");
        McService.sql(McService.PG_URL + "postgres", "postgres", "", "DROP DATABASE IF EXISTS mc_none WITH (FORCE)");
        String mysql = "type=doTestDatabase&dbtype=1&dbhost=127.0.0.1&dbport=3306&dbuser=mc&dbpassword="
                + query64(McService.DB_PASSWORD) + "&dbinstance=";
        String pg = "type=doTestDatabase&dbtype=10&dbhost=127.0.0.1&dbport=5432&dbuser=postgres&dbpassword="
                + query64("any") + "&dbinstance=";

        // mc_none exists in neither database, so both types give the message for a missing
        // instance.
        assertEquals("指定实例不存在，初始化操作将执行建库。", SERVICE.setting(mysql + "mc_none").getString("description"));
        assertEquals("指定实例不存在，初始化操作将执行建库。", SERVICE.setting(pg + "mc_none").getString("description"));
        // The system databases mysql and postgres exist but have no MC tables, which gives the
        // second message.
        assertEquals("指定实例无相关数据表，初始化操作将执行建库。", SERVICE.setting(mysql + "mysql").getString("description"));
        assertEquals("指定实例无相关数据表，初始化操作将执行建库。", SERVICE.setting(pg + "postgres").getString("description"));
        // Only the password differs from the MySQL check above, and it gives the
        // connection-failure message.
        assertEquals("数据库连接失败，请检查配置参数。", SERVICE.setting(mysql.replace(query64(McService.DB_PASSWORD),
                query64("wrong")) + "mc_none").getString("description"));
        // OceanBase in MySQL mode and TiDB speak MySQL, and their connection strings are screened as MySQL's
        assertEquals("指定实例无相关数据表，初始化操作将执行建库。",
                SERVICE.setting(mysql.replace("dbtype=1", "dbtype=22") + "mysql").getString("description"));
        // The instance decodes to "mysql?useSSL=false". With dbtype 19 this gives the
        // connection-failure message, where the plain "mysql" under dbtype 22 gives the no-tables
        // one.
        assertEquals("数据库连接失败，请检查配置参数。",
                SERVICE.setting(mysql.replace("dbtype=1", "dbtype=19") + "mysql%3FuseSSL%3Dfalse").getString("description"));

        // Setup locks the steps again, so auth() must run before the set-up instance passes the
        // database test with code 100.
        assertOk(SERVICE.setUp("mc_tested"));
        SERVICE.auth();
        assertOk(SERVICE.setting(mysql + "mc_tested"));
    }

    @Test
    void stepsReportWhatIsMissingOrUnreachable() throws Exception {
        assertEquals("未知的请求类型：bogus", SERVICE.setting("type=bogus").getString("description"));
        // A doNext without conf is refused before any field is read.
        assertEquals("未指定配置数据类型", SERVICE.setting("type=doNext&mcserviceurl=x").getString("description"));
        assertEquals("未找到第三方认证插件：no.such.Plugin",
                SERVICE.setting("type=doNext&conf=doUrl&ssoplugin=no.such.Plugin").getString("description"));
        // Port 99999 lies outside 0 to 65535, so the address is refused as malformed.
        assertEquals("服务地址格式有误，请检查。", SERVICE.setting("type=doNext&conf=doDatabase&dbtype=1&dbhost=127.0.0.1"
                + "&dbport=99999").getString("description"));
        assertTrue(SERVICE.setting("type=doNext&conf=doMq&mqtype=rabbitmq&mqhost=127.0.0.1&mqport=5672&mquser=guest"
                + "&mqpassword=" + query64("wrong")).getString("description").startsWith("MQ连接失败："));
        // Nothing listens on port 1, so the Redis check fails with the connection-failure prefix.
        assertTrue(SERVICE.setting("type=doNext&conf=doRedis&redismodel=single&redisurl=127.0.0.1:1")
                .getString("description").startsWith("Redis连接失败："));
        assertOk(SERVICE.setting("type=doNext&conf=doRedis&redismodel=single&redisurl=127.0.0.1:" + McService.REDIS_PORT
                + "&redispassword=" + query64(McService.REDIS_PASSWORD)));
        // a password read back from the stored settings comes encoded
        assertOk(SERVICE.setting("type=doNext&conf=doRedis&redismodel=cluster&redisurl=127.0.0.1:"
                + McService.REDIS_CLUSTER_PORT + "&redispassword=" + query64(Encrypters.encode(McService.REDIS_PASSWORD))));

        // Removing one required field makes doApi fail and name that field by its label.
        JSONObject body = McService.apiBody("1", "mc_none");
        body.remove("mqtype");
        assertEquals("MC初始化执行失败。异常原因：存在参数为空：MQ类型", SERVICE.api(body).getString("description"));
    }

    private static JSONObject data(JSONObject res) {
        assertOk(res);
        // data holds a JSON string that has to be parsed a second time.
        return JSONObject.parseObject(res.getString("data"));
    }
}
