/*
 * Runs the whole MC initialization in one request: it authenticates with the database password,
 * reads and decodes a flat JSON body, then feeds the matching keys to each setup step in a fixed
 * order of URL, database, MQ, Redis and ES, and finally applies the settings. An exception from
 * any step stops the ones after it.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.http.KDHttpServletRequestWrapper;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitAllHelper;
import kd.bos.mc.init.helper.MCInitDBHelper;
import kd.bos.mc.init.helper.MCInitESHelper;
import kd.bos.mc.init.helper.MCInitMQHelper;
import kd.bos.mc.init.helper.MCInitOtherHelper;
import kd.bos.mc.init.helper.MCInitRedisHelper;

import org.apache.commons.io.IOUtils;

class MCServerApi {

    static void doApi(HttpServletRequest request) throws MCInitException {

        MCServerAuth.doAuth(request);

        JSONObject params = getRequestData(request);
        for (String k : params.keySet()) {
            // Replaces each value in place with its decoded form, chosen by field name, before any
            // step reads it.
            params.put(k, MCInitAllHelper.getDecodedData(k, params.getString(k)));
        }

        // Starts from the URL data that doUrl returns and overlays the required and then the
        // optional URL fields from the body.
        JSONObject info = MCServerProxy.doUrl(request);

        MCInitAllHelper.setData(info, params, MCInitOtherHelper.PARAMS);
        MCInitAllHelper.setData(info, params, false, MCInitOtherHelper.OPTIONAL_PARAMS);

        MCServerProxy.doNext(MCInitOtherHelper.KEY_URL, info);

        // Cleared before each step so that a step receives only the keys listed in its helper's
        // PARAMS.
        info.clear();
        MCInitAllHelper.setData(info, params, MCInitDBHelper.PARAMS);
        MCServerProxy.doNext(MCInitDBHelper.KEY, info);

        info.clear();
        MCInitAllHelper.setData(info, params, MCInitMQHelper.PARAMS);
        MCServerProxy.doNext(MCInitMQHelper.KEY, info);

        info.clear();
        MCInitAllHelper.setData(info, params, MCInitRedisHelper.PARAMS);
        MCServerProxy.doNext(MCInitRedisHelper.KEY, info);

        info.clear();
        MCInitAllHelper.setData(info, params, MCInitESHelper.PARAMS);
        MCServerProxy.doNext(MCInitESHelper.KEY, info);

        MCServerProxy.doSetting(request);

    }

    static JSONObject getRequestData(HttpServletRequest request) {
        try {
            // Works only when the request is a KDHttpServletRequestWrapper; another request type,
            // an unreadable body or malformed JSON all become an MCInitException. An empty body
            // parses to null and yields an empty object.
            KDHttpServletRequestWrapper wrapper = (KDHttpServletRequestWrapper)request;
            String json = IOUtils.toString(wrapper.getReader());
            JSONObject data = JSONObject.parseObject(json);
            return data == null ? new JSONObject() : data;
        } catch (Exception e) {
            throw new MCInitException(ResManager.loadKDString("接口获取参数失败：", "MCServerApi_0", "bos-mc-init") + e.getMessage());
        }
    }

}
