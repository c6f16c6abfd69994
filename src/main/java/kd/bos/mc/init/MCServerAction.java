/*
 * Dispatches MC initialization requests by a "type" value to the handler method of the same name
 * and writes every outcome as a JSON response. The type comes from the query parameter or, if
 * absent, from the JSON body; types outside the whitelist need a prior successful database
 * password check for the caller's session. The handler is looked up by reflection with the exact
 * (HttpServletRequest, HttpServletResponse) signature, and the exceptions it throws are unwrapped
 * and mapped to error payloads. Most handlers delegate to MCServerProxy and put its JSON, as a
 * string, into the success envelope.
 */
package kd.bos.mc.init;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.mc.init.helper.MCInitAllHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * Server action to do MC init settings.
 *
 */
public class MCServerAction {

    private static final String PARAM_TYPE = "type";
    private static final String TYPE_DISPATCHER = "dbSetting";
    private static final String TYPE_AUTH = "doAuth";
    private static final String TYPE_API = "doApi";

    private static final String TYPE_UPDATE = "doUpdate";

    private static final String DEFAULT_ERROR_CODE = "0";
    private static final String DEFAULT_SUCCESS_CODE = "100";

    /**
     * Types allowed without prior authentication; doAuth has to be here so that a client can
     * authenticate in the first place.
     */
    private static final String[] WHITE_LIST = new String[] { TYPE_AUTH, TYPE_API, TYPE_UPDATE };

    private static final Log LOGGER = LogFactory.getLog(MCServerAction.class);

    public void dbSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String type = request.getParameter(PARAM_TYPE);
        if (StringUtils.isEmpty(type)) {
            type = MCServerApi.getRequestData(request).getString(PARAM_TYPE);
        }
        try {
            // A null type is not whitelisted, so it goes through the authentication check and then
            // fails in getDeclaredMethod with a NullPointerException, which the generic catch
            // below reports.
            if (!ArrayUtils.contains(WHITE_LIST, type)) {
                // check whether it has correct database password
                MCServerAuth.checkAuthenticated(request);
            }
            if (TYPE_DISPATCHER.equals(type)) {
                // the dispatcher would call itself without end
                throw new NoSuchMethodException(type);
            }
            // getDeclaredMethod also finds the private handlers, but not inherited ones; a method
            // with the right name but other parameter types ends in NoSuchMethodException and the
            // "unknown request type" message.
            Method method = this.getClass().getDeclaredMethod(type, HttpServletRequest.class,
                    HttpServletResponse.class);
            method.invoke(this, request, response);
        } catch (MCInitException e) {
            error(response, e);
        } catch (NoSuchMethodException e) {
            error(response, String.format(ResManager.loadKDString("未知的请求类型：%s", "MCServerAction_0", "bos-mc-init"), type));
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the handler throws, so the cause is unwrapped here to keep
            // MCInitException error codes, such as the "400" that MCServerAuth uses for missing
            // authentication.
            Throwable exception = e.getTargetException();
            if (exception instanceof MCInitException) {
                error(response, (MCInitException)exception);
            } else {
                error(response, exception.getMessage());
            }
        } catch (Exception e) {
            // Any other failure returns the full stack trace text as the error message.
            error(response, ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @SuppressWarnings("unused")
    private void doAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCServerAuth.doAuth(request));
    }

    @SuppressWarnings("unused")
    private void doUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCServerProxy.doUrl(request).toJSONString());
    }

    @SuppressWarnings("unused")
    private void doDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCServerProxy.doDatabase(request).toJSONString());
    }

    @SuppressWarnings("unused")
    private void doTestDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject data = MCInitAllHelper.getData(request);
        MCServerProxy.doTestDatabase(data);
        success(response, StringUtils.getEmpty());
    }

    @SuppressWarnings("unused")
    private void doMq(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCServerProxy.doMq().toJSONString());
    }

    @SuppressWarnings("unused")
    private void doRedis(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCServerProxy.doRedis().toJSONString());
    }

    @SuppressWarnings("unused")
    private void doEs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCServerProxy.doEs().toJSONString());
    }

    @SuppressWarnings("unused")
    private void doNext(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String type = MCInitAllHelper.getType(request);
        JSONObject data = MCInitAllHelper.getData(request);
        MCServerProxy.doNext(type, data);
        // With null data, fastjson's default serialization leaves the "data" key out of the
        // response.
        success(response, null);
    }

    @SuppressWarnings("unused")
    private void doConfirm(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCServerProxy.doConfirm().toJSONString());
    }

    @SuppressWarnings("unused")
    private void doSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
        MCServerProxy.doSetting(request);
        success(response, StringUtils.getEmpty());
    }

    /**
     * Public and whitelisted, it runs the whole setup in one call, where MCServerApi.doApi checks
     * the password itself. Failures are caught here so the response carries a localized message,
     * and the current settings from doConfirm are logged to help diagnosis.
     */
    @SuppressWarnings("unused")
    public void doApi(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            MCServerApi.doApi(request);
            success(response, ResManager.loadKDString("MC初始化执行完成。", "MCServerAction_1", "bos-mc-init"));
        } catch (Exception e) {
            // If doConfirm itself throws, that exception leaves this catch and reaches the
            // InvocationTargetException handler in dbSetting.
            JSONObject info = MCServerProxy.doConfirm();
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error(ResManager.loadKDString("MC初始化执行失败。相关参数：", "MCServerAction_2", "bos-mc-init") + info.toJSONString());
            error(response, ResManager.loadKDString("MC初始化执行失败。异常原因：", "MCServerAction_3", "bos-mc-init") + e.getMessage());
        }
    }

    /**
     * Success envelope: errorcode "100" with the payload under "data".
     */
    private static void success(HttpServletResponse response, String data) throws Exception {
        JSONObject res = new JSONObject();
        res.put("errorcode", DEFAULT_SUCCESS_CODE);
        res.put("data", data);
        ActionUtil.writeResponseJson(response, res.toJSONString());
    }

    /**
     * Plain-message errors use code "0" in the response format built by LoginUtils.
     */
    private static void error(HttpServletResponse response, String msg) throws Exception {
        String resp = LoginUtils.getLoginResponse(DEFAULT_ERROR_CODE, msg);
        ActionUtil.writeResponseJson(response, resp);
    }

    /**
     * Keeps the exception's own error code and repeats its message in both description fields.
     */
    private static void error(HttpServletResponse response, MCInitException ex) throws Exception {
        JSONObject res = new JSONObject();
        res.put("errorcode", ex.getErrCode());
        res.put("description", ex.getMessage());
        res.put("description_cn", ex.getMessage());
        ActionUtil.writeResponseJson(response, res.toJSONString());
    }

}
