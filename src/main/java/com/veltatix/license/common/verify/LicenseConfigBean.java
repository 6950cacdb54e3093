package com.veltatix.license.common.verify;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 证书校验配置，读取宿主应用中 license. 前缀的配置
 */
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "license")
public class LicenseConfigBean {
    /**
     * 证书主题，须与生成证书时的主题一致
     */
    private String subject;

    /**
     * 公钥别名
     */
    private String publicAlias;

    /**
     * 密钥库及证书内容加密的密码
     */
    private String storePwd;

    /**
     * 公钥库路径，相对 DefaultLicenseVerifier 类加载
     */
    private String publicStorePath;

    /**
     * 证书文件路径
     */
    private String licensePath;

    /**
     * 证书服务地址
     */
    private String licenseUrl;

    /**
     * "true"：打印校验日志
     */
    private String debug = "false";
}
