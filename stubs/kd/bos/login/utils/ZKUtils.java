/*
 * Stand-in for the platform class kd.bos.login.utils.ZKUtils. Reading or deleting a missing node
 * throws, as the callers expect.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;

import kd.bos.zk.ZKFactory;

public class ZKUtils {

    public static String getZkData(String url, String path) throws Exception {
        return new String(ZKFactory.getZKClient(url).getData().forPath(path), StandardCharsets.UTF_8);
    }

    public static void setZkData(String url, String path, String value) {
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        CuratorFramework client = ZKFactory.getZKClient(url);
        try {
            if (client.checkExists().forPath(path) == null) {
                client.create().creatingParentsIfNeeded().forPath(path, data);
            } else {
                client.setData().forPath(path, data);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Set zk data [" + path + "] failed: " + e.getMessage(), e);
        }
    }

    public static void deleteZkKey(String url, String path) throws Exception {
        ZKFactory.getZKClient(url).delete().forPath(path);
    }
}
