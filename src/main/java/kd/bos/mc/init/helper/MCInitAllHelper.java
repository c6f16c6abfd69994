/*
 * Helpers shared by the init steps for turning request parameters into JSON and validating
 * required fields. FIELD_DICT maps internal field names to localized display names. Each section
 * helper fills it through its setFieldDict, called from the static block when this class is
 * initialized. setData uses the map to name missing fields in its error, and getData decodes
 * password parameters before running the per-field check.
 */
package kd.bos.mc.init.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.util.StringUtils;

public class MCInitAllHelper {

    // 服务地址分隔符
    static final String URL_SEP = ":";

    // 密码分隔符
    static final String PWD_SEP = "/";

    static final String ENTER_SEP = "\n";

    static final String PARAM_SEP = "=";

    // 传入参数名
    private static final String PARAM_TYPE = "type";

    // 配置数据类型参数名
    private static final String PARAM_CONF_TYPE = "conf";

    /**
     * Must stay declared above the static block: fields and static blocks initialize in textual
     * order, and the setFieldDict calls write into this map.
     */
    static final Map<String, String> FIELD_DICT = new HashMap<>();

    static {
        MCInitOtherHelper.setFieldDict();
        MCInitDBHelper.setFieldDict();
        MCInitMQHelper.setFieldDict();
        MCInitRedisHelper.setFieldDict();
        MCInitESHelper.setFieldDict();
    }

    public static JSONObject getData(HttpServletRequest request) {
        JSONObject data = new JSONObject();
        Enumeration<String> params = request.getParameterNames();
        while (params.hasMoreElements()) {
            String name = params.nextElement();
            // 跳过类型参数
            if (PARAM_CONF_TYPE.equals(name) || PARAM_TYPE.equals(name)) {
                continue;
            }
            // Each remaining parameter is decoded if needed and checked by MCInitOtherHelper
            // before it is stored.
            String val = getDecodedData(name, request.getParameter(name));
            MCInitOtherHelper.check(name, val);
            data.put(name, val);
        }
        return data;
    }

    public static String getType(HttpServletRequest request) {
        String type = request.getParameter(PARAM_CONF_TYPE);
        if (StringUtils.isEmpty(type)) {
            throw new MCInitException(ResManager.loadKDString("未指定配置数据类型", "MCInitAllHelper_0", "bos-mc-init"));
        }
        return type;
    }

    public static void setData(JSONObject data, JSONObject params, String... keys) {
        setData(data, params, true, keys);
    }

    public static void setData(JSONObject data, JSONObject params, boolean mustInput,
                               String... keys) {
        // Copies each non-empty value from params into data. Empty values are skipped, and when
        // mustInput is true they are also collected as missing.
        List<String> invalidKeys = new ArrayList<>(keys.length);
        for (String key : keys) {
            String val = params.getString(key);
            if (StringUtils.isEmpty(val)) {
                if (mustInput) {
                    invalidKeys.add(key);
                }
                continue;
            }
            data.put(key, val);
        }
        if (invalidKeys.isEmpty()) {
            return;
        }
        // Missing keys are shown by display name, concatenated with no separator; for example,
        // missing dbhost and dbport produce the two localized names back to back.
        throw new MCInitException(String.format(
            ResManager.loadKDString("存在参数为空：%s", "MCInitAllHelper_1", "bos-mc-init"),
            invalidKeys.stream().map(FIELD_DICT::get).collect(Collectors.joining())));
    }

    /**
     * 密码字段采取base64方式进行编码，需要在此解码
     */
    public static String getDecodedData(String k, String v) {
        // Any parameter whose name contains "password" (for example dbpassword) is Base64-decoded
        // with the platform default charset; malformed input makes the decoder throw
        // IllegalArgumentException.
        if (k.contains("password")) {
            return new String(Base64.getDecoder().decode(v));
        }
        return v;
    }
}
