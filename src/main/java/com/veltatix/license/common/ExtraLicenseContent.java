/*
 * Carries the extra machine and site data packed into a license: which of the IP, MAC, CPU, main
 * board and disk checks are switched on, the values each check is compared against, sub-site
 * codes, and custom data keyed by check name. DefaultLicenseVerifier casts the license's extra
 * object to this type and reads it through the Lombok getters. Instances come from the Lombok
 * builder, from the all-args constructor, or from the no-arg constructor plus setters.
 */
package com.veltatix.license.common;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * 额外的授权认证参数，用于保存一些额外的信息。e.g.子站点代码
 *
 */
@Builder
@Getter
public class ExtraLicenseContent {
    /**
     * 子站点代码
     */
    private Set<String> subSiteCodeSet;

    /**
     * 自定义校验数据存储
     * Key校验标识名，Value具体校验的数据
     */
    private Map<String, Map<String, String>> customContent;

    /**
     * 校验ip地址
     * true：开启校验，false：不开启
     */
    private boolean isIpCheck;

    /**
     * ip地址
     */
    private Set<String> ipAddress;

    /**
     * 校验mac地址
     * 是否开启,true：开启校验，false：不开启
     */
    private boolean isMacCheck;

    /**
     * mac地址
     */
    private Set<String> macAddress;

    /**
     * 校验cpu序列号
     * true：开启校验，false：不开启
     */
    private boolean isCpuCheck;

    /**
     * cpu序列号
     */
    private String cpuSerial;

    /**
     * 校验主板序列号
     * true，开启校验，false不开启
     */
    private boolean isBoardCheck;

    /**
     * 主板序列号
     */
    private String mainBoardSerial;

    /**
     * 校验硬盘序列号
     * true,开启检验，false，不开启
     */
    private boolean isDiskCheck;

    /**
     * 硬盘序列号
     */
    private String diskSerial;

    public void setSubSiteCodeSet(Set<String> subSiteCodeSet) {
        this.subSiteCodeSet = subSiteCodeSet;
    }

    public void setCustomContent(Map<String, Map<String, String>> customContent) {
        this.customContent = customContent;
    }

    /**
     * The setter drops the is prefix, so with the Lombok getter isIpCheck() the field forms the
     * bean property ipCheck; the other check flags follow the same pattern.
     */
    public void setIpCheck(boolean ipCheck) {
        isIpCheck = ipCheck;
    }

    /**
     * When the IP check is on, the verifier calls contains on this set, so the set must then be
     * non-null; one matching local address is enough to pass.
     */
    public void setIpAddress(Set<String> ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacCheck(boolean macCheck) {
        isMacCheck = macCheck;
    }

    public void setMacAddress(Set<String> macAddress) {
        this.macAddress = macAddress;
    }

    public void setCpuCheck(boolean cpuCheck) {
        isCpuCheck = cpuCheck;
    }

    public void setCpuSerial(String cpuSerial) {
        this.cpuSerial = cpuSerial;
    }

    public void setBoardCheck(boolean boardCheck) {
        isBoardCheck = boardCheck;
    }

    public void setMainBoardSerial(String mainBoardSerial) {
        this.mainBoardSerial = mainBoardSerial;
    }

    public void setDiskCheck(boolean diskCheck) {
        isDiskCheck = diskCheck;
    }

    public void setDiskSerial(String diskSerial) {
        this.diskSerial = diskSerial;
    }

    /**
     * Leaves every set, map and serial null and every check switched off.
     */
    public ExtraLicenseContent() {}

    /**
     * With an explicit constructor present, the Lombok builder calls this one, so its parameters
     * must stay in the same order and types as the fields.
     */
    public ExtraLicenseContent(Set<String> subSiteCodeSet, Map<String, Map<String, String>> customContent, boolean isIpCheck, Set<String> ipAddress, boolean isMacCheck, Set<String> macAddress, boolean isCpuCheck, String cpuSerial, boolean isBoardCheck, String mainBoardSerial, boolean isDiskCheck, String diskSerial) {
        this.subSiteCodeSet = subSiteCodeSet;
        this.customContent = customContent;
        this.isIpCheck = isIpCheck;
        this.ipAddress = ipAddress;
        this.isMacCheck = isMacCheck;
        this.macAddress = macAddress;
        this.isCpuCheck = isCpuCheck;
        this.cpuSerial = cpuSerial;
        this.isBoardCheck = isBoardCheck;
        this.mainBoardSerial = mainBoardSerial;
        this.isDiskCheck = isDiskCheck;
        this.diskSerial = diskSerial;
    }
}
