/*
 * Stand-in for the platform class kd.bos.instance.Instance: the cluster name is the system
 * property clusterName.
 */
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }
}
