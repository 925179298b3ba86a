/*
 * Holds the host's IP address, which is resolved once when the class loads. If the local host name
 * can't be resolved, the loopback address is used instead.
 */
package com.alibaba.tesla.dag.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Tools {

    /**
     * 本机 IP, 启动时取一次
     */
    public static String localIp = getLocalIp();

    private static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
