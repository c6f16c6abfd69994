/*
 * Stand-in for the platform class kd.bos.login.utils.LoginUtils.
 */
package kd.bos.login.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginUtils {

    private static final String KD_COOKIE = "KDSESSIONID";

    public static String getLoginResponse(String errorCode, String msg) {
        JSONObject res = new JSONObject();
        res.put("errorcode", errorCode);
        res.put("description", msg);
        return res.toJSONString();
    }

    public static void outputString(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
    }

    /**
     * Single mode, set by the system property mc.singlemode, runs without MQ and Redis.
     */
    public static boolean isMCSingleMode() {
        return Boolean.getBoolean("mc.singlemode");
    }

    public static String getKDCookieValue(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (KD_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
