/*
 * Brings up, once per JVM, the environment that the tests run the MC web application in, then
 * gives them calls against it. start() makes the MariaDB accounts, launches two password-protected
 * redis-server processes (one single node, one single-node cluster), clears the cluster's
 * ZooKeeper tree and only then starts Jetty on a free port serving src/main/webapp. The request
 * helpers send GET or JSON POST calls to xdbSetting.do and mdbSetting.do through one
 * cookie-keeping client, so a session won by doAuth carries over to later calls. They build on
 * base, which start() sets, so started() must run first. All file paths are taken relative to the
 * parent of the working directory.
 */
package kd.bos.mc;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.zk.ZKFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import redis.clients.jedis.Jedis;

/**
 * The service as web.xml joins it, in an embedded Jetty, against the machine's MariaDB, PostgreSQL,
 * RabbitMQ and Redis and the ZooKeeper that bin/start-services.sh starts. A Redis with a password,
 * which the one-shot setup needs, is started on port 6380, and one in cluster mode on port 6381.
 * The client keeps its cookies, as a browser does.
 */
public class McService {

    /**
     * No database is named here, so callers append one, as MYSQL_URL + "mc_wizard".
     */
    public static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/";
    public static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/";
    public static final String DB_USER = "mc";
    public static final String DB_PASSWORD = "mc-secret";
    /**
     * The single Redis that apiBody points the MC at, which rejects commands until REDIS_PASSWORD
     * is given.
     */
    public static final int REDIS_PORT = 6380;
    public static final String REDIS_PASSWORD = "redis-secret";
    /**
     * Started with the same password as the single Redis and turned into a one-node cluster by
     * start().
     */
    public static final int REDIS_CLUSTER_PORT = 6381;

    /**
     * The CookieManager stores the session cookie the servlet sets, so an authentication done by
     * auth() holds for every later call through this client, across all tests that share the
     * service.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Only ever assigned in start(); request() builds its URIs from base, so it needs start() to
     * have run.
     */
    private Server server;
    private String base;

    /**
     * Guarded by the synchronized started(), so test classes that call it all get this one
     * instance and start() runs once.
     */
    private static McService shared;

    /** The one service that the tests share, started on first use and stopped with the JVM. */
    public static synchronized McService started() throws Exception {
        if (shared == null) {
            shared = new McService();
            shared.start();
        }
        return shared;
    }

    private void start() throws Exception {
        sql(MYSQL_URL, "root", "", "CREATE OR REPLACE USER '" + DB_USER + "'@'%' IDENTIFIED BY '" + DB_PASSWORD + "'",
                "GRANT ALL ON *.* TO '" + DB_USER + "'@'%'",
                "CREATE OR REPLACE USER '" + DB_USER + "'@'127.0.0.2' IDENTIFIED BY '" + DB_PASSWORD + "'",
                "GRANT SELECT ON *.* TO '" + DB_USER + "'@'127.0.0.2'");
        startRedis(REDIS_PORT);
        // Deleting the node file makes the cluster node start with no slots. A file from an
        // earlier run would already hold the slots, and CLUSTER ADDSLOTS fails on a slot that is
        // already assigned.
        File nodes = new File("../target/redis-cluster-nodes.conf");
        nodes.delete();
        startRedis(REDIS_CLUSTER_PORT, "--cluster-enabled", "yes", "--cluster-announce-ip", "127.0.0.1",
                "--cluster-config-file", nodes.getAbsolutePath());
        try (Jedis jedis = new Jedis("127.0.0.1", REDIS_CLUSTER_PORT)) {
            jedis.auth(REDIS_PASSWORD);
            // Slots 0 to 16383 are every hash slot there is, so this one node serves the whole key
            // space.
            jedis.clusterAddSlots(IntStream.range(0, 16384).toArray());
            // Polls at most 50 times, 100 ms apart (about 5 s), for the cluster to report ok. If
            // it never does, start() carries on without failing.
            for (int i = 0; i < 50 && !jedis.clusterInfo().contains("cluster_state:ok"); i++) {
                Thread.sleep(100);
            }
        }
        // Runs before Jetty starts, so the web application first sees a cluster that is not set
        // up.
        resetZk();
        // Port 0 lets the operating system choose a free port, which is read back for base below.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext(new File("../src/main/webapp").getAbsolutePath(), "/");
        // With parent priority, classes are taken from the test class path before any copy inside
        // the web application.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        // The server built from an address has exactly one connector. base ends in "/", so callers
        // pass paths without a leading slash, e.g. "xdbSetting.do?type=doUrl".
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    /** Removes everything this cluster keeps in ZooKeeper. */
    public static void resetZk() throws Exception {
        // Cuts the var path's "/config/common/var" tail off to reach the node above it, so the
        // delete below clears everything the cluster stores, not just its variables.
        String root = ZKHelper.getCommonVarPath(null).replace("/config/common/var", "");
        // Checked first because deleting a node that does not exist throws in this client API.
        if (ZKFactory.getZKClient(ZKHelper.getUrl()).checkExists().forPath(root) != null) {
            ZKFactory.getZKClient(ZKHelper.getUrl()).delete().deletingChildrenIfNeeded().forPath(root);
        }
    }

    private static void startRedis(int port, String... options) throws Exception {
        // Persistence is switched off, so every run begins with empty data. The options of the
        // caller are appended after these base flags.
        List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port), "--bind",
                "127.0.0.1", "--requirepass", REDIS_PASSWORD, "--save", "", "--appendonly", "no"));
        command.addAll(List.of(options));
        // Standard error and output both go to one log per port, e.g.
        // ../target/redis-test-6380.log.
        Process redis = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(new File("../target/redis-test-" + port + ".log")).start();
        // Kills the server when the JVM exits; nothing else stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
        // Waits at most about 5 s (50 tries, 100 ms apart) for the port to accept a connection. If
        // it never does, the method returns without an error.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * A new local port that leads to MariaDB from the address 127.0.0.2, where DB_USER may only read:
     * a read-only database node.
     */
    public static int readOnlyMariaDbPort() throws Exception {
        // Listens on a free loopback port with a backlog of 50. Each call opens a new listener.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Socket db = new Socket();
                    db.bind(new InetSocketAddress("127.0.0.2", 0));
                    db.connect(new InetSocketAddress("127.0.0.1", 3306));
                    pipe(client, db);
                    pipe(db, client);
                } catch (IOException e) {
                    // Any IOException, from accept or from reaching MariaDB, ends the loop, and
                    // the listener then serves no more clients.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /**
     * Copies one direction in its own daemon thread. When that copy ends, the try closes both
     * sockets, which makes the opposite copy fail with an IOException and end too.
     */
    private static void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException ignored) {
                // either side closed
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    /**
     * Uses the shared, cookie-keeping client.
     */
    public HttpResponse<String> request(String path, String jsonBody) throws Exception {
        return request(client, path, jsonBody);
    }

    /**
     * With a body the request is a UTF-8 JSON POST; without one it stays the builder's default
     * GET. The answer is read as UTF-8 so the servlet's Chinese messages compare correctly.
     */
    private HttpResponse<String> request(HttpClient client, String path, String jsonBody) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
        if (jsonBody != null) {
            builder.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** GET of xdbSetting.do with the query given, the answer as JSON. */
    public JSONObject setting(String query) throws Exception {
        // The query is sent as given, so callers must URL-encode their values, as query64 does for
        // passwords.
        return JSONObject.parseObject(request("xdbSetting.do?" + query, null).body());
    }

    /** The same GET from another client, which has none of this one's cookies. */
    public JSONObject settingFromAnotherClient(String query) throws Exception {
        // A fresh client without a cookie handler, so no session from earlier calls goes with it.
        return JSONObject.parseObject(request(HttpClient.newHttpClient(), "xdbSetting.do?" + query, null).body());
    }

    /** GET of mdbSetting.do with the query given, the answer as JSON. */
    public JSONObject update(String query) throws Exception {
        return JSONObject.parseObject(request("mdbSetting.do?" + query, null).body());
    }

    /** The body of the one-shot setup into the database given, dbtype 1 (MySQL) or 10 (PostgreSQL). */
    public static JSONObject apiBody(String dbType, String instance) {
        // dbType "1" selects port 3306 and DB_USER; any other value selects 5432 and postgres.
        // Every password goes through b64, the form the endpoints take passwords in, and Redis is
        // the password-protected instance on REDIS_PORT.
        JSONObject body = new JSONObject();
        body.put("type", "doApi");
        body.put("mcserviceurl", "http://127.0.0.1:8080");
        body.put("dbtype", dbType);
        body.put("dbhost", "127.0.0.1");
        body.put("dbport", "1".equals(dbType) ? "3306" : "5432");
        body.put("dbinstance", instance);
        body.put("dbuser", "1".equals(dbType) ? DB_USER : "postgres");
        body.put("dbpassword", b64(DB_PASSWORD));
        body.put("mqtype", "rabbitmq");
        body.put("mqhost", "127.0.0.1");
        body.put("mqport", "5672");
        body.put("mquser", "guest");
        body.put("mqpassword", b64("guest"));
        body.put("mqvhost", "/");
        body.put("redismodel", "single");
        body.put("redisurl", "127.0.0.1:" + REDIS_PORT);
        body.put("redispassword", b64(REDIS_PASSWORD));
        body.put("esurl", "http://127.0.0.1:9200");
        body.put("esusername", "elastic");
        body.put("espassword", b64("es-secret"));
        body.put("logesurl", "127.0.0.1:9200");
        body.put("logkafkaurl", "127.0.0.1:9092");
        return body;
    }

    /** Sets the MC up in a new MySQL database through doApi. */
    public JSONObject setUp(String instance) throws Exception {
        // Dropping the database first makes doApi create it anew for every test that calls this.
        sql(MYSQL_URL, "root", "", "DROP DATABASE IF EXISTS " + instance);
        return api(apiBody("1", instance));
    }

    public JSONObject api(JSONObject body) throws Exception {
        // POSTs the JSON body to xdbSetting.do; api() and the GET helpers share one session.
        return JSONObject.parseObject(request("xdbSetting.do", body.toJSONString()).body());
    }

    public JSONObject auth() throws Exception {
        // Sent through the shared client, so a success unlocks the protected steps for this
        // client's session only.
        return setting("type=doAuth&dbpassword=" + query64(DB_PASSWORD));
    }

    public static String b64(String text) {
        // Standard base64 of the UTF-8 bytes. Its output can contain '+', '/' and '=', e.g. "a"
        // gives "YQ==".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text base64-encoded as the wizard sends passwords, ready for a query string. */
    public static String query64(String text) {
        // URL-encoding keeps those characters intact in a query, e.g. "YQ==" becomes "YQ%3D%3D".
        return URLEncoder.encode(b64(text), StandardCharsets.UTF_8);
    }

    public static void sql(String url, String user, String password, String... statements) throws Exception {
        // Runs the statements in order on one connection. The first failure throws and skips the
        // rest, while earlier ones stay applied.
        try (Connection c = DriverManager.getConnection(url, user, password); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}
