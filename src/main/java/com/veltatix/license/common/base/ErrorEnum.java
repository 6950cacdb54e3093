/*
 * Lists result codes, each with a message: 0 for success, 1000 for configuration, 2001 for date
 * parsing, 3001 to 3005 for license creation, install, verification, download and size errors,
 * 4000 for parameters and 9000 for system errors.
 */
package com.veltatix.license.common.base;

public enum ErrorEnum {
    /**
     * 成功
     */
    SUCCESS(0, "成功"),
    /**
     * 配置错误
     */
    CONFIGURATION_ERROR(1000, "配置错误"),
    /**
     * 日期解析错误
     */
    DATE_PARSE_ERROR(2001, "日期解析异常"),
    /**
     * 证书生成错误
     */
    LICENSE_CREATE_ERROR(3001, "证书生成错误"),
    /**
     * 证书安装失败
     */
    LICENSE_INSTALL_ERROR(3002, "证书安装失败"),
    /**
     * 证书校验失败
     */
    LICENSE_VERIFY_FAIL(3003, "证书校验失败"),
    /**
     * 证书文件下载失败
     */
    LICENSE_DOWNLOAD_ERROR(3004, "证书文件下载失败"),
    /**
     * 证书文件大小超过上限
     */
    LICENSE_TOO_LONG(3005, "证书文件大小超过上限"),
    /**
     * 参数校验错误
     */
    PARAMETER_ILLEGAL(4000, "参数校验异常"),
    /**
     * 系统异常
     */
    SYSTEM_ERROR(9000, "系统异常");

    private Integer code;
    private String message;

    /**
     * Code and message are fixed for each constant and are read only through the getters.
     */
    private ErrorEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
