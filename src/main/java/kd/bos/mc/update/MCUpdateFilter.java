/*
 * Servlet filter that gates the MC web application on the version stored in its database. It
 * routes the init and update API calls to their actions and serves the self-update and update-log
 * pages on request. Other requests pass only when the stored version is at least 6.0.001. The
 * version is read once and kept in a static field until clearVersionCache resets it; if reading
 * fails, the request passes and the next request tries again.
 */
package kd.bos.mc.update;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.MCServerAction;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.utils.SqlHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * mc自更新过滤类
 */
public class MCUpdateFilter implements Filter {
    // 从上次保存的版本获取MC和BOS的版本号
    private static final String SQL_QUERY_MC_VERSION = "SELECT FPRODUCTNUMBER, FVERSION FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = %s AND FPRODUCTNUMBER IN (%s)";
    /**
     * Inlined as-is into the IN clause; versions are read for data center MC_DC_ID.
     */
    private static final String MC_PRODUCT_NUMBER = "'cosmic_bos', 'cosmic_mc'";
    private static final String MC_VERSION_LEAST = "6.0.001";
    private static final String MC_VERSION_DEFAULT = "3.0.000";
    private static final String MC_INIT_API = "xdbSetting.do";
    private static final String MC_UPDATE_API = "mdbSetting.do";

    private static final String MC_UPDATE_DO_PARAM = "selfUpdate";
    private static final String MC_UPDATE_LOG_PARAM = "selfUpdateLogs";
    private static final String MC_UPDATE_ID_PARAM = "updateId";
    private static final String PATH_WEBAPP = "kd/bos/mc/webapp/";
    private static final long MC_DC_ID = 0L;
    /**
     * Set in init from the mc_update_filter_debug system property; when true, each request logs
     * the cached version.
     */
    private static boolean IS_DEBUG = false;
    /**
     * Shared by all requests and filter instances, and null until the first successful read.
     */
    private static String MC_CURRENT_VERSION;

    private static final Log LOGGER = LogFactory.getLog(MCUpdateFilter.class);

    @Override
    public void init(FilterConfig filterConfig) {
        IS_DEBUG = Boolean.getBoolean("mc_update_filter_debug");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (IS_DEBUG) {
            LOGGER.info(String.format("USE MC UPDATE FILTER...CURRENT VERSION: %s.", MC_CURRENT_VERSION));
        }
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The API name is the last path segment, so "/ctx/mdbSetting.do" yields "mdbSetting.do".
        // Because split drops trailing empty strings, a URI ending in a slash yields the previous
        // segment and "/" yields an empty array, hence the count check.
        String[] contexts = request.getRequestURI().split("/");
        int count = contexts.length;
        String api = count > 0 ? contexts[count - 1] : StringUtils.getEmpty();
        // Any segment containing dataBaseSetting passes before every other check, the version
        // check included.
        if (api.contains("dataBaseSetting")) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // The init and update APIs are handled here and never reach the rest of the chain; their
        // exceptions are rethrown as ServletException.
        if (MC_INIT_API.equals(api)) {
            try {
                new MCServerAction().dbSetting(request, response);
                return;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        if (MC_UPDATE_API.equals(api)) {
            try {
                new MCUpdateAction().mcUpdate(request, response);
                return;
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        String doUpdate = request.getParameter(MC_UPDATE_DO_PARAM);
        // selfUpdate=true forces the update page whatever the version is.
        if (Boolean.parseBoolean(doUpdate)) {
            LoginUtils.outputString(response, getSelfUpdateHtml());
            return;
        }

        String showLogs = request.getParameter(MC_UPDATE_LOG_PARAM);
        String updateId = request.getParameter(MC_UPDATE_ID_PARAM);
        // The log page needs both selfUpdateLogs=true and a non-empty updateId; otherwise the
        // request falls through to the version check.
        if (Boolean.parseBoolean(showLogs) && StringUtils.isNotEmpty(updateId)) {
            LoginUtils.outputString(response, getSelfUpdateLogHtml());
            return;
        }

        // On failure nothing is cached and the request passes, so the lookup repeats on the next
        // request.
        if (StringUtils.isEmpty(MC_CURRENT_VERSION)) {
            try {
                Map<String, String> versionMap = getVersion(request);
                MC_CURRENT_VERSION = getBosVersion(versionMap);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                LOGGER.error(ResManager.loadKDString("获取版本信息异常，暂时放行。", "MCUpdateFilter_0", "bos-mc-init"));
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            }
        }

        // compareVersion returns -2 for versions it cannot parse, so an unparsable stored version
        // also gets the update page.
        int result = compareVersion(MC_CURRENT_VERSION, MC_VERSION_LEAST);
        if (result >= 0) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Reached when the version is below 6.0.001; for example, 5.0.010 has a first part of 5,
        // which is less than 6.
        LoginUtils.outputString(response, getSelfUpdateHtml());
    }

    @Override
    public void destroy() {
        // 无操作
    }

    /**
     * Uses the first product's version, then falls back to the second product's and then to
     * 3.0.000, which is below MC_VERSION_LEAST.
     */
    static String getBosVersion(Map<String, String> versionMap) {
        return versionMap.getOrDefault("cosmic_bos", getMcVersion(versionMap));
    }

    static String getMcVersion(Map<String, String> versionMap) {
        return versionMap.getOrDefault("cosmic_mc", MC_VERSION_DEFAULT);
    }

    /**
     * Needs a non-empty data source from MCInitDBHelper; each row maps a product number to its
     * version, and a later row for the same product replaces an earlier one.
     */
    static Map<String, String> getVersion(HttpServletRequest request) throws Exception {
        JSONObject src = MCInitDBHelper.get(request);
        if (src.isEmpty()) {
            throw new Exception("Get mc data source by zk error, get null.");
        }
        SqlHelper db = new SqlHelper(src, false);
        List<JSONObject> versions = db.query(String.format(SQL_QUERY_MC_VERSION, MC_DC_ID, MC_PRODUCT_NUMBER), true);
        Map<String, String> versionMap = new HashMap<>(versions.size());
        for (JSONObject v : versions) {
            versionMap.put(v.getString("fproductnumber"), v.getString("fversion"));
        }
        return versionMap;
    }

    /**
     * Compares dot-separated numeric parts from left to right and returns 1, 0 or -1. It returns
     * -2 for null or unsupported types, for arrays of different lengths, and for any part that is
     * not a long.
     */
    private static int compareVersion(Object version1, Object version2) {
        if (version1 == null || version2 == null) {
            return -2;
        }
        BigInteger[] numbers1;
        BigInteger[] numbers2;
        if (version1 instanceof BigInteger[] && version2 instanceof BigInteger[]) {
            if (((BigInteger[]) version1).length != ((BigInteger[]) version2).length) {
                return -2;
            }
            numbers1 = (BigInteger[]) version1;
            numbers2 = (BigInteger[]) version2;
        } else if (version1 instanceof String && version2 instanceof String) {
            String[] parts1 = ((String) version1).split("\\.");
            String[] parts2 = ((String) version2).split("\\.");
            // 补零
            if (parts1.length < parts2.length) {
                // The shorter version is padded with zeros, so "6.0" compares as "6.0.0" against
                // "6.0.001" and gives -1 at the last part.
                String[] temp = Arrays.copyOf(parts1, parts2.length);
                for (int i = parts1.length; i < parts2.length; i++) {
                    temp[i] = "0";
                }
                parts1 = temp;
            } else if (parts1.length > parts2.length) {
                String[] temp = Arrays.copyOf(parts2, parts1.length);
                for (int i = parts2.length; i < parts1.length; i++) {
                    temp[i] = "0";
                }
                parts2 = temp;
            }
            int length = parts1.length;
            numbers1 = new BigInteger[length];
            numbers2 = new BigInteger[length];
            for (int i = 0; i < length; i++) {
                try {
                    // Parsing drops leading zeros, so "001" equals "1"; the empty part in "6..1"
                    // fails to parse and gives -2.
                    numbers1[i] = BigInteger.valueOf(Long.parseLong(parts1[i]));
                    numbers2[i] = BigInteger.valueOf(Long.parseLong(parts2[i]));
                } catch (Exception e) {
                    return -2;
                }
            }
        } else {
            return -2;
        }

        // Only the first part is compared here. When the first parts are equal, the rest are
        // copied into shorter arrays and compared recursively, ending with 0 when a single equal
        // part is left.
        if (numbers1[0].compareTo(numbers2[0]) > 0) {
            return 1;
        } else if (numbers1[0].compareTo(numbers2[0]) < 0) {
            return -1;
        } else if (numbers1.length == 1) {
            return 0;
        } else {
            int length = numbers1.length;
            BigInteger[] rest1 = new BigInteger[length - 1];
            BigInteger[] rest2 = new BigInteger[length - 1];
            for (int i = 1; i < length; i++) {
                rest1[i - 1] = numbers1[i];
                rest2[i - 1] = numbers2[i];
            }
            return compareVersion(rest1, rest2);
        }
    }

    /**
     * The placeholders are filled with the full text of the CSS and JS files, so the page goes out
     * as one self-contained document.
     */
    private static String getSelfUpdateHtml() throws IOException {
        String html = getWebFile("selfUpdate.html");
        return html
                .replace("${dataBaseSetting.css}", getWebFile("dataBaseSetting.css"))
                .replace("${selfUpdate.css}", getWebFile("selfUpdate.css"))
                .replace("${selfUpdate.js}", getWebFile("selfUpdate.js"));
    }

    private static String getSelfUpdateLogHtml() throws IOException {
        String html = getWebFile("selfUpdateLogs.html");
        return html
                .replace("${dataBaseSetting.css}", getWebFile("dataBaseSetting.css"))
                .replace("${selfUpdate.css}", getWebFile("selfUpdate.css"))
                .replace("${selfUpdateLogs.css}", getWebFile("selfUpdateLogs.css"))
                .replace("${selfUpdateLogs.js}", getWebFile("selfUpdateLogs.js"));
    }

    /**
     * Reads a classpath resource under kd/bos/mc/webapp/ as UTF-8 text on every call; a missing
     * file becomes an IOException, and try-with-resources closes the stream.
     */
    private static String getWebFile(String path) throws IOException {
        try (InputStream stream = MCUpdateFilter.class.getClassLoader().getResourceAsStream(PATH_WEBAPP + path)) {
            if (Objects.isNull(stream)) {
                throw new IOException(String.format("Get web file error, file not exists: %s.", path));
            }
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * The next filtered request rereads the version from the database.
     */
    static void clearVersionCache() {
        MC_CURRENT_VERSION = null;
    }
}
