/*
 * Stand-in for the platform class kd.bos.util.NetAddressUtils.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class NetAddressUtils {

    public static String getRemoteHost(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        return StringUtils.isEmpty(forwarded) ? request.getRemoteAddr() : forwarded.split(",")[0].trim();
    }
}
