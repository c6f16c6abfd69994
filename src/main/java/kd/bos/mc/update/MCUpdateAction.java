/*
 * Serves MC update requests by calling, through reflection, the public method whose name is the
 * type request parameter. Each handler calls one MCUpdateProxy operation and wraps the result with
 * success. Any failure becomes an error response instead of propagating.
 */
package kd.bos.mc.update;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.LoginUtils;
import kd.bos.mc.init.exception.MCInitException;
import kd.bos.util.ExceptionUtils;

/**
 * mc更改入口
 */
public class MCUpdateAction {

    private static final String PARAM_TYPE = "type";

    /**
     * Error responses carry code 0 and are built by LoginUtils; success responses carry code 100.
     */
    private static final String DEFAULT_ERROR_CODE = "0";
    private static final String DEFAULT_SUCCESS_CODE = "100";

    /**
     * handleSession runs before dispatch, so every handler runs after it. Only public methods
     * taking exactly (HttpServletRequest, HttpServletResponse) can match, which rules out mcUpdate
     * because it is package-private.
     */
    void mcUpdate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String type = request.getParameter(PARAM_TYPE);
        try {
            MCUpdateProxy.handleSession(request);
            // A missing type parameter makes getMethod throw NullPointerException; that lands in
            // the generic catch and returns a stack trace, not the unknown-type message.
            Method method = this.getClass().getMethod(type, HttpServletRequest.class, HttpServletResponse.class);
            method.invoke(this, request, response);
        } catch (NoSuchMethodException e) {
            error(response, String.format(ResManager.loadKDString("未知的请求类型：%s", "MCUpdateAction_0", "bos-mc-init"), type));
        } catch (InvocationTargetException e) {
            // A handler's own exception arrives wrapped, and only that exception's message goes
            // back to the client.
            Throwable exception = e.getTargetException();
            error(response, exception.getMessage());
        } catch (Exception e) {
            // Anything else, including a failure in handleSession, sends the full stack trace text
            // as the message.
            error(response, ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void showPatchInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showDescription().toJSONString());
    }

    public void showValidation(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showValidation(request).toJSONString());
    }

    public void showExecution(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showExecution().toJSONString());
    }

    public void stopExecution(HttpServletRequest request, HttpServletResponse response) throws Exception {
        MCUpdateProxy.stopExecution(request);
        success(response, "OK");
    }

    public void isRunning(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject running = MCUpdateProxy.showRunning();
        // Reports "true" while showRunning returns a non-empty object, and "false" otherwise.
        success(response, String.valueOf(!running.isEmpty()));
    }

    public void showStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showStatus(request).toJSONString());
    }

    public void showSegLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showSegLogs(request).toJSONString());
    }

    public void showLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showLogs(request).toJSONString());
    }

    public void showDms(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showDms(request).toJSONString());
    }

    public void showDmLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Here the proxy already returns text, which is sent unchanged.
        success(response, MCUpdateProxy.showDmLog(request));
    }

    public void showDmLogFromCosmic(HttpServletRequest request, HttpServletResponse response) throws Exception {
        success(response, MCUpdateProxy.showDmLogFromCosmic(request).toJSONString());
    }

    public void finish(HttpServletRequest request, HttpServletResponse response) throws Exception {
        MCUpdateProxy.finish();
        success(response, null);
    }

    /**
     * The result is put into data as a string, so JSON results arrive double-encoded inside the
     * envelope.
     */
    private static void success(HttpServletResponse response, String data) throws Exception {
        JSONObject res = new JSONObject();
        res.put("errorcode", DEFAULT_SUCCESS_CODE);
        res.put("data", data);
        ActionUtil.writeResponseJson(response, res.toJSONString());
    }

    private static void error(HttpServletResponse response, String msg) throws Exception {
        String resp = LoginUtils.getLoginResponse(DEFAULT_ERROR_CODE, msg);
        ActionUtil.writeResponseJson(response, resp);
    }

    private static void error(HttpServletResponse response, MCInitException ex) throws Exception {
        JSONObject res = new JSONObject();
        res.put("errorcode", ex.getErrCode());
        res.put("description", ex.getMessage());
        res.put("description_cn", ex.getMessage());
        ActionUtil.writeResponseJson(response, res.toJSONString());
    }
}
