/*
 * Guards MC initialization operations with the database password already stored in the MC
 * settings, allowing five wrong attempts before locking. Each settings snapshot maps to a
 * 16-character key; under that key ZKHelper stores either the count of failed attempts or, after a
 * success, the encoded password, which the caller's session then references by key.
 * checkAuthenticated needs both that stored token and the session attribute set by doAuth, and
 * when no settings exist yet every check passes.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.utils.ZKHelper;
import kd.bos.util.StringUtils;

/**
 * Authentication for visiting MC operations.
 *
 */
class MCServerAuth {

    private static final String CODE_INVALID = "400";
    /**
     * Failed attempts allowed before the key is locked.
     */
    private static final int TIME_TO_AUTH = 5;
    private static final String SESSION_TOKEN_KEY = "mcInitTokenKey";

    static String doAuth(HttpServletRequest request) {
        JSONObject settings = MCInitDBHelper.get(request);
        if(settings.isEmpty()) {
            return ResManager.loadKDString("未初始化MC，无需认证。", "MCServerAuth_0", "bos-mc-init");
        }
        String tokenKey = getTokenKey(settings);
        // A stored value that is not numeric, such as the token left by a successful login, counts
        // as zero failures.
        if (getAuthTimes(tokenKey) >= TIME_TO_AUTH) {
            throw new MCInitException(ResManager.loadKDString("身份认证已锁定，请联系管理员。", "MCServerAuth_1", "bos-mc-init"));
        }
        String dbPsd = request.getParameter(MCInitDBHelper.PWD);
        if (StringUtils.isEmpty(dbPsd)) {
            dbPsd = MCServerApi.getRequestData(request).getString(MCInitDBHelper.PWD);
        }
        if (StringUtils.isEmpty(dbPsd)) {
            throw new MCInitException(ResManager.loadKDString("请输入数据库密码。", "MCServerAuth_2", "bos-mc-init"));
        }
        // The client sends the password Base64-encoded; invalid Base64 throws
        // IllegalArgumentException instead of counting as a failed attempt.
        byte[] psd = Base64.getDecoder().decode(dbPsd);
        String pwdFromZK = settings.getString(MCInitDBHelper.PWD);
        String pwdDecrypted = Encrypters.decode(pwdFromZK);
        if (!Arrays.equals(psd, pwdDecrypted.getBytes())) {
            // set authentication times
            int authTimes = getAuthTimes(tokenKey) + 1;
            ZKHelper.setMCInitToken(tokenKey, String.valueOf(authTimes));

            if (authTimes >= TIME_TO_AUTH) {
                // lock authorization
                throw new MCInitException(ResManager.loadKDString("身份认证已锁定，请联系管理员。", "MCServerAuth_1", "bos-mc-init"));
            }
            int restChances = TIME_TO_AUTH - authTimes;
            throw new MCInitException(String.format(ResManager.loadKDString("数据库密码错误，请重试(仍可尝试 %s 次)。", "MCServerAuth_3", "bos-mc-init"), restChances));
        }
        // Overwriting the counter with the encoded password both resets the failure count and
        // marks the key as authenticated.
        ZKHelper.setMCInitToken(tokenKey, Encrypters.encode(new String(psd)));
        request.getSession().setAttribute(SESSION_TOKEN_KEY, tokenKey);

        LOGGER.info("Operation for MC initializing is authenticated.");

        // Zeroes the decoded password bytes once they are no longer needed.
        Arrays.fill(psd, (byte)0);
        ZKHelper.removeCache();

        return ResManager.loadKDString("认证成功。", "MCServerAuth_4", "bos-mc-init");
    }

    static void checkAuthenticated(HttpServletRequest request) {
        JSONObject settings = MCInitDBHelper.get(request);
        if (settings.isEmpty()) {
            // It's first time to run.
            return;
        }
        String tokenKey = getTokenKey(settings);
        String token = ZKHelper.getMCInitToken(tokenKey);
        // Passing false avoids creating a session, so a request without one is rejected.
        HttpSession session = request.getSession(false);
        // the token only counts for the client whose own session passed doAuth
        if (StringUtils.isEmpty(token) || session == null || !tokenKey.equals(session.getAttribute(SESSION_TOKEN_KEY))) {
            throw new MCInitException(CODE_INVALID, ResManager.loadKDString("当前操作需要认证", "MCServerAuth_5", "bos-mc-init"));
        }
        String pwdFromZK = settings.getString(MCInitDBHelper.PWD);
        // The stored token must decode to the same password the settings hold.
        if (!Encrypters.decode(pwdFromZK).equals(Encrypters.decode(token))) {
            throw new MCInitException(CODE_INVALID, ResManager.loadKDString("当前操作需要认证", "MCServerAuth_5", "bos-mc-init"));
        }
    }

    private static int getAuthTimes(String tokenKey) {
        String token = ZKHelper.getMCInitToken(tokenKey);
        if (StringUtils.isEmpty(token) || !StringUtils.isNumeric(token)) {
            return 0;
        }
        return Integer.parseInt(token);
    }

    /**
     * Deleting the key's entry logs out every session tied to it and also clears its failure
     * count.
     */
    static void invalidAuthentication(JSONObject settings) {
        if(settings.isEmpty()) {
            return;
        }
        String tokenKey = getTokenKey(settings);
        ZKHelper.removeMCInitToken(tokenKey);
    }

    /**
     * Takes the Base64 text of the settings JSON, removes '\', '/' and '=' characters and keeps
     * the last 16 characters, so any change to the settings text gives a new key and earlier
     * tokens and failure counts no longer apply.
     */
    private static String getTokenKey(JSONObject settings) {
        String src = settings.toJSONString();
        String encodedText = Base64.getEncoder().encodeToString(src.getBytes())
                .replaceAll("[\\\\/=]+", StringUtils.getEmpty());
        return encodedText.substring(encodedText.length() - 16);
    }

    private static final Log LOGGER = LogFactory.getLog(MCServerAuth.class);

}
