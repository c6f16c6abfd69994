/*
 * Stand-in for the platform class kd.bos.login.utils.MQUtils: a RabbitMQ connection through
 * amqp-client.
 */
package kd.bos.login.utils;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.util.StringUtils;

public class MQUtils {

    public static Connection getConnection(String host, int port, String vhost, String user, String password,
                                           int timeout) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        if (StringUtils.isNotEmpty(vhost)) {
            factory.setVirtualHost(vhost);
        }
        factory.setUsername(user);
        factory.setPassword(password);
        factory.setConnectionTimeout(timeout);
        return factory.newConnection();
    }
}
