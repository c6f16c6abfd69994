/*
 * Stand-in for the platform class kd.bos.dataentity.resource.ResManager: Chinese is the only
 * language here, so a string resource is its own text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
