/*
 * Adds to the caller's map a fixed attachment-server properties template, plus the variables named
 * by its {{...}} placeholders. Those variables are all set to a local default host and port.
 * Nothing is read from the cache or from input, so every call writes the same values.
 */
package kd.bos.mc.init.helper;

import java.util.Map;

import kd.bos.mc.init.utils.ZKHelper;

/**
 * @description fileServer相关参数配置
 */
class MCInitFileServerHelper {
    private final static String HOST_DEFAULT = "127.0.0.1";
    private final static int PORT_DEFAULT = 8100;

    static void deploy(Map<String, String> kv) {
        String conf = "attachmentServer.tcpUrl={{attachmentServer.ip}}:{{attachmentServer.tcpport}}\n" +
                "attachmentServer.url=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver\n" +
                "attachment.fileserver=http://{{attachment.fileserver.ip_port}}/attachment/download.do?path=/\n" +
                "fileserver=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver";
        kv.put(ZKHelper.getCommonPropPath("attachmentServer.properties"), conf);

        String port = String.valueOf(PORT_DEFAULT);
        kv.put(ZKHelper.getCommonVarPath("attachmentServer.ip"), HOST_DEFAULT);
        kv.put(ZKHelper.getCommonVarPath("attachmentServer.httpport"), port);
        kv.put(ZKHelper.getCommonVarPath("attachmentServer.tcpport"), port);
        kv.put(ZKHelper.getCommonVarPath("attachment.fileserver.ip_port"), HOST_DEFAULT + MCInitAllHelper.URL_SEP + port);
    }
}
