/*
 * Stand-in for the platform class kd.bos.util.RevProxyUtil: the tenant code comes from the
 * request header tenantCode, else it is mc.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

    public static String getTenantCode(HttpServletRequest request) {
        String code = request.getHeader("tenantCode");
        return StringUtils.isEmpty(code) ? "mc" : code;
    }
}
