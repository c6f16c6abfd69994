/*
 * Maps each supported database type to a string code, a lowercase name and two integer
 * identifiers, one for login and one for KSQL. From these it builds JDBC driver class names and
 * connection strings. The static lookups find a constant from a code, a name or a login
 * identifier, and they fall back to MYSQL when the input is empty or unmatched. getURLs turns a
 * host and port into the address text that getURL places into a type-specific connection string.
 * checkInvalidUrl screens connection strings, but only for the types that use the MySQL driver and
 * URL scheme: MYSQL, TIDB and OCEAN_BASE_MYSQL.
 */
package kd.bos.mc.init.utils;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

public enum MCDBType {
    /**
     * Mysql类型
     */
    MYSQL("1", "mysql", 2, 6),
    /**
     * oracle类型
     */
    ORACLE("3", "oracle", 0, 2),
    /**
     * sqlserver类型
     */
    SQL_SERVER("6", "sqlserver", 6, 3),
    /**
     * postgresql类型
     */
    PG("10", "postgresql", 1, 5),
    /**
     * 达梦类型
     */
    DM("11", "dameng", 3, 11),
    /**
     * GaussDB类型
     */
    GAUSSDB("14", "gaussdb", 14, 14),
    /**
     * KingBase类型
     */
    KINGBASE("15", "kingbase", 15, 15),
    /**
     * vastbase类型
     */
    VAST_BASE("16", "vastbase", 16, 16),
    /**
     * TDSQL类型
     */
    TDSQL("17", "tdsql", 17, 17),
    /**
     * GBase类型
     */
    GBASE("18", "gbase", 18, 18),
    /**
     * TiDB类型
     */
    TIDB("19", "tidb", 19, 19),
    /**
     * YashanDB类型
     */
    YASHANDB("20", "yashandb", 20, 20),
    /**
     * OceanBase Oracle类型
     */
    OCEAN_BASE_ORACLE("21", "oceanbase_oracle", 21, 21),
    /**
     * OceanBase MySQL类型
     */
    OCEAN_BASE_MYSQL("22", "oceanbase_mysql", 22, 22);

    /**
     * code is the value matched by getByCode and returned by both getCode lookups; type is the
     * name matched by getCode(type, type4Login).
     */
    String code;
    String type;
    /**
     * For the older types the login and KSQL identifiers differ from code, e.g. ORACLE is code
     * "3", login 0, KSQL 2; from GAUSSDB onward all three carry the same number.
     */
    int type4Login;
    int type4KSQL;

    MCDBType(String code, String type, int type4Login, int type4KSQL) {
        this.code = code;
        this.type = type;
        this.type4Login = type4Login;
        this.type4KSQL = type4KSQL;
    }


    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public int getType4Login() {
        return type4Login;
    }

    public int getType4KSQL() {
        return type4KSQL;
    }

    /**
     * A non-numeric argument makes Integer.parseInt throw NumberFormatException. For example, "3"
     * matches DM's login identifier 3 and returns "11", while "4" matches no constant and returns
     * MYSQL's "1".
     */
    public static String getCode(String type4Login) {
        if (StringUtils.isEmpty(type4Login)) {
            return MYSQL.getCode();
        }
        int i = Integer.parseInt(type4Login);
        for (MCDBType value : MCDBType.values()) {
            if (i == value.getType4Login()) {
                return value.getCode();
            }
        }
        return MYSQL.getCode();
    }

    /**
     * A non-empty type is matched only by exact, case-sensitive name, and type4Login is then
     * ignored, e.g. ("postgresql", "0") gives "10". An unknown name gives "1" without trying
     * type4Login.
     */
    public static String getCode(String type, String type4Login) {
        if (StringUtils.isEmpty(type)) {
            return getCode(type4Login);
        }
        for (MCDBType value : MCDBType.values()) {
            if (type.equals(value.getType())) {
                return value.getCode();
            }
        }
        return MYSQL.getCode();
    }

    /**
     * The code is compared exactly, e.g. "14" gives GAUSSDB; an empty or unknown code gives MYSQL
     * rather than null.
     */
    public static MCDBType getByCode(String code) {
        if (StringUtils.isEmpty(code)) {
            return MCDBType.MYSQL;
        }
        for (MCDBType value : MCDBType.values()) {
            if (code.equals(value.code)) {
                return value;
            }
        }
        return MCDBType.MYSQL;
    }

    /**
     * 数据库驱动
     */
    public String getDriver() {
        // Types that speak the same protocol share a driver, e.g. KINGBASE and VAST_BASE use the
        // PostgreSQL driver and TIDB and OCEAN_BASE_MYSQL use the MySQL one. Any constant without a
        // case here reaches default and throws.
        switch (this) {
            case ORACLE:
                return "oracle.jdbc.driver.OracleDriver";
            case KINGBASE:
            case VAST_BASE:
            case PG:
                return "org.postgresql.Driver";
            case MYSQL:
            case TIDB:
            case OCEAN_BASE_MYSQL:
                return "com.mysql.cj.jdbc.Driver";
            case TDSQL:
                return "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
            case GBASE:
                return "org.gbase.Driver";
            case DM:
                return "dm.jdbc.driver.DmDriver";
            case SQL_SERVER:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case GAUSSDB:
                return "com.huawei.opengauss.jdbc.Driver";
            case YASHANDB:
                return "com.yashandb.jdbc.Driver";
            case OCEAN_BASE_ORACLE:
                return "com.alipay.oceanbase.jdbc.Driver";
            default:
                throw new RuntimeException("Unknown db type: " + getType());
        }
    }

    /**
     * 数据库连接串
     */
    public String getURL(String urls, String instance) {
        if (StringUtils.isEmpty(instance)) {
            instance = "";
        }

        switch (this) {
            case ORACLE:
                return "jdbc:oracle:thin:@" + urls + "/" + instance;
            case KINGBASE:
            case VAST_BASE:
            case PG:
                return "jdbc:postgresql://" + urls + "/" + instance;
            case MYSQL:
            case TIDB:
            case OCEAN_BASE_MYSQL:
                return "jdbc:mysql://" + urls + "/" + instance;
            case TDSQL:
                // A comma in urls means several hosts, which switches TDSQL to its load-balance
                // scheme.
                if (urls.split(",").length > 1) {
                    return "jdbc:tdsqlmysql:loadbalance://" + urls + "/" + instance;
                }
                return "jdbc:tdsql-mysql://" + urls + "/" + instance;
            case GBASE:
                return "jdbc:gbase://" + urls + "/" + instance;
            case DM:
                if (urls.split(",").length > 1) {
                    return "jdbc:dm://dmrw?dmrw=(" + urls + ")&rwSeparate=0&rwPercent=0&login_mode=1";
                } else {
                    if (StringUtils.isEmpty(instance)) {
                        return "jdbc:dm://" + urls;
                    } else {
                        // 指定schema时以兼容oracle模式连接
                        return "jdbc:dm://" + urls + "?schema=" + instance + "&compatibleMode=oracle";
                    }
                }
            case SQL_SERVER:
                return "jdbc:sqlserver://" + urls + ";DatabaseName=" + instance;
            case GAUSSDB:
                return "jdbc:opengauss://" + urls + "/" + instance;
            case YASHANDB:
                return "jdbc:yasdb://" + urls + "/" + instance;
            case OCEAN_BASE_ORACLE:
                return "jdbc:oceanbase://" + urls + "/" + instance;
            default:
                throw new RuntimeException("Unknown db type: " + getType());
        }
    }

    /**
     * 数据库连接串校验
     */
    public void checkInvalidUrl(String url) throws Exception {
        // Only the types on the MySQL driver are tested; every other type leaves the switch without
        // any check. For those, a null url throws NullPointerException.
        switch (this) {
            case MYSQL:
            case TIDB:
            case OCEAN_BASE_MYSQL:
                // Any '?' rejects the string outright, so no query parameters reach the MySQL
                // driver.
                if (url.contains("?")) {
                    throw new Exception(ResManager.loadKDString("连接串存在参数注入风险", "MCDBType_0",
                            "bos-mc-init"));
                }
                for (String s : MYSQL_BLACK_LIST) {
                    // Both sides are lowercased with Locale.ENGLISH, so the match ignores case,
                    // e.g. "ALLOWLOADLOCALINFILE" anywhere in the url is rejected.
                    if (url.toLowerCase(Locale.ENGLISH).contains(s.toLowerCase(Locale.ENGLISH))) {
                        throw new Exception(String.format(ResManager.loadKDString("存在不可用的MySQL驱动参数：%s", "MCDBType_1", "bos-mc-init"), s));
                    }
                }
                break;
            case ORACLE:
            case KINGBASE:
            case VAST_BASE:
            case PG:
            case TDSQL:
            case GBASE:
            case DM:
            case SQL_SERVER:
            case GAUSSDB:
            case YASHANDB:
            case OCEAN_BASE_ORACLE:
            default:
        }
    }

    /**
     * MySQL驱动黑名单
     */
    private static final String[] MYSQL_BLACK_LIST = {"allowLoadLocalInFile"};

    /**
     * 数据库服务地址转换
     */
    public static String getURLs(String ip, int port) {
        // Null is replaced here so that the contains call below cannot throw.
        if (StringUtils.isEmpty(ip)) {
            ip = StringUtils.getEmpty();
        }
        // 多个地址时原样返回
        if (!ip.contains(",")) {
            // A single host gets the port appended, e.g. ("db1", 3306) gives "db1:3306"; a
            // comma-separated list is returned unchanged and port is not used.
            return String.format("%s:%s", ip, port);
        }
        return ip;
    }
}
