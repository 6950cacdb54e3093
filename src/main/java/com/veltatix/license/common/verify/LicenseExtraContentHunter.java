/*
 * Lists this machine's IPv4 addresses and MAC addresses. Both come from getNetworkInterfaces,
 * which keeps only interfaces that are up and not loopback, and results follow the order in which
 * the interfaces are enumerated.
 */
package com.veltatix.license.common.verify;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 获取本机的ip地址与mac地址，只取已启用且非回环的网卡
 */
public class LicenseExtraContentHunter {

    /**
     * 本机IPv4地址，e.g. 192.168.1.10
     */
    public static List<String> getIpAddress() {
        List<String> result = new ArrayList<>();
        for (NetworkInterface networkInterface : getNetworkInterfaces()) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // IPv6 addresses on the same interfaces are dropped.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    result.add(address.getHostAddress());
                }
            }
        }
        return result;
    }

    /**
     * 本机mac地址，大写十六进制并以'-'连接，e.g. 00-1A-2B-3C-4D-5E；证书中的macAddress须使用同一格式
     */
    public static List<String> getMacAddresses() {
        List<String> result = new ArrayList<>();
        for (NetworkInterface networkInterface : getNetworkInterfaces()) {
            try {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                List<String> parts = new ArrayList<>();
                for (byte b : mac) {
                    // %02X pads and uppercases each byte and prints a negative byte as unsigned,
                    // e.g. (byte) -1 gives FF and 10 gives 0A.
                    parts.add(String.format("%02X", b));
                }
                // Six bytes give six pairs such as 00-1A-2B-3C-4D-5E.
                result.add(String.join("-", parts));
            } catch (SocketException e) {
                // 读取不到mac地址的网卡跳过
            }
        }
        return result;
    }

    private static List<NetworkInterface> getNetworkInterfaces() {
        List<NetworkInterface> result = new ArrayList<>();
        try {
            // A SocketException from the enumeration or from isUp on one interface ends the loop,
            // so only interfaces accepted before it are returned.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    result.add(networkInterface);
                }
            }
        } catch (SocketException e) {
            // 无可用网卡时返回空列表
        }
        return result;
    }
}
