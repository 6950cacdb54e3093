/*
 * Collects this machine's identity for license checks: the CPU ID and mainboard serial via
 * dmidecode, the disk serial via lsblk, and the IPv4 list from LicenseExtraContentHunter. Every
 * command runs through read, which turns a failed, missing or silent command into an empty string.
 */
package com.veltatix.license.common.util;

import cn.hutool.core.util.RuntimeUtil;

import com.veltatix.license.common.verify.LicenseExtraContentHunter;

import java.util.List;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取本机的cpu、主板、硬盘序列号及ip地址
 */
public class SerialNumberUtil {
    private static final Logger log = LoggerFactory.getLogger(SerialNumberUtil.class);

    /**
     * 读取不到的序列号为空字符串，不返回null，也不抛出异常
     */
    public static SnVo getAllSn(boolean debug) {
        SnVo snVo = new SnVo();
        // If several lines start with "ID:", only the first one is kept.
        snVo.setCupId(read("ID:", "dmidecode", "-t", "processor"));
        snVo.setMainboard(read("", "dmidecode", "-s", "baseboard-serial-number"));
        // An empty prefix matches any line, so the value is the first non-blank line; with several
        // disks only the first serial counts.
        snVo.setDiskId(read("", "lsblk", "-dno", "SERIAL"));
        snVo.setIps(LicenseExtraContentHunter.getIpAddress());
        if (debug) {
            log.info("本机序列号：{}", snVo);
        }
        return snVo;
    }

    /**
     * 执行系统命令，返回第一行以prefix开头的输出中prefix之后的内容
     */
    private static String read(String prefix, String... command) {
        try {
            for (String line : RuntimeUtil.execForLines(command)) {
                line = line.trim();
                // The length test skips a bare "ID:" line and, with an empty prefix, blank lines;
                // e.g. "ID: AB CD" yields "AB CD".
                if (line.startsWith(prefix) && line.length() > prefix.length()) {
                    return line.substring(prefix.length()).trim();
                }
            }
        } catch (Exception e) {
            // 命令不存在或无权限时视为读取不到
        }
        return "";
    }

    @Data
    public static class SnVo {
        /**
         * cpu序列号
         */
        private String cupId;

        /**
         * 主板序列号
         */
        private String mainboard;

        /**
         * 硬盘序列号
         */
        private String diskId;

        /**
         * ip地址
         */
        private List<String> ips;
    }
}
