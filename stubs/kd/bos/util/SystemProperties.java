/*
 * Stand-in for the platform class kd.bos.util.SystemProperties.
 */
package kd.bos.util;

public class SystemProperties {

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
