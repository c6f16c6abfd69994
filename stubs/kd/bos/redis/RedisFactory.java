/*
 * Stand-in for the platform class kd.bos.redis.RedisFactory. The url is mode:host:port, optionally
 * followed by /password; the first address of a list is used.
 */
package kd.bos.redis;

import redis.clients.jedis.Jedis;

public class RedisFactory {

    public static JedisClient getJedisClient(String url) {
        String address = url.substring(url.indexOf(':') + 1);
        String password = null;
        int idx = address.indexOf('/');
        if (idx >= 0) {
            password = address.substring(idx + 1);
            address = address.substring(0, idx);
        }
        address = address.split("[,;]")[0];
        int portIdx = address.lastIndexOf(':');
        Jedis jedis = new Jedis(address.substring(0, portIdx), Integer.parseInt(address.substring(portIdx + 1)));
        try {
            if (password != null && !password.isEmpty()) {
                jedis.auth(password);
            }
        } catch (RuntimeException e) {
            jedis.close();
            throw e;
        }
        return new JedisClient(jedis);
    }
}
