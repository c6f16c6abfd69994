/*
 * Stand-in for the platform class kd.bos.zk.ZKFactory. The configuration url is the ZooKeeper
 * address, optionally followed by a root path: 127.0.0.1:2181 or 127.0.0.1:2181/kd.
 */
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.computeIfAbsent(url, u -> {
            String address = u.split("[/?]", 2)[0];
            CuratorFramework client = CuratorFrameworkFactory.newClient(address, 60000, 3000,
                    new ExponentialBackoffRetry(500, 2));
            client.start();
            return client;
        });
    }

    /**
     * The root path with a trailing slash, to which the cluster name is appended.
     */
    public static String getZkRootPath(String url) {
        String path = url.split("\\?", 2)[0];
        int idx = path.indexOf('/');
        if (idx < 0) {
            return "/";
        }
        path = path.substring(idx);
        return path.endsWith("/") ? path : path + "/";
    }
}
