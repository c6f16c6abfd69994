/*
 * Holds field names for the service URL and login settings and validates values. check accepts any
 * empty value, and for the SSO plugin field it requires that the value load as a class by name.
 * setFieldDict adds display labels for the service URL and the plugin fields.
 */
package kd.bos.mc.init.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.util.StringUtils;

/**
 * @description 其他URL、登录参数配置
 */
public class MCInitOtherHelper {
    public final static String KEY_URL = "doUrl";
    public final static String MC_SERVICE_URL = "mcserviceurl";
    public final static String LOGIN_USER_TYPE = "usersourcetype";
    public final static String LOGIN_SSO_PLUGIN = "ssoplugin";
    public final static String LOGIN_CONFIG_ENABLE = "mc_init_sso";

    /**
     * The SSO plugin is kept apart in OPTIONAL_PARAMS, and check passes it when empty.
     */
    public final static String[] PARAMS = {MC_SERVICE_URL};
    public final static String[] OPTIONAL_PARAMS = {LOGIN_SSO_PLUGIN};

    static void check(String k, String v) {
        if (StringUtils.isEmpty(v)) {
            return;
        }
        if (LOGIN_SSO_PLUGIN.equals(k)) {
            try {
                // Only loading the class is checked; no instance is created and its type is not
                // inspected.
                Class.forName(v);
            } catch (Exception e) {
                throw new MCInitException(
                    ResManager.loadKDString("未找到第三方认证插件：", "MCInitOtherHelper_0", "bos-mc-init") + v);
            }
        }
    }

    static void setFieldDict() {
        MCInitAllHelper.FIELD_DICT.put(MC_SERVICE_URL, ResManager.loadKDString("服务访问地址", "MCInitOtherHelper_1", "bos-mc-init"));
        MCInitAllHelper.FIELD_DICT.put(LOGIN_SSO_PLUGIN, ResManager.loadKDString("登录认证插件", "MCInitOtherHelper_2", "bos-mc-init"));
    }
}
