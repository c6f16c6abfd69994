/*
 * Stand-in for the platform class kd.bos.config.client.ConfigurationFactory. The platform's
 * configuration service is not rebuilt here, so there is nothing to reinitialise.
 */
package kd.bos.config.client;

public class ConfigurationFactory {

    public static void reinit() {
        // no configuration client to reload
    }
}
