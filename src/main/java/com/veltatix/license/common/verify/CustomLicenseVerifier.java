package com.veltatix.license.common.verify;

import com.veltatix.license.common.ExtraLicenseContent;

import java.util.Map;

/**
 * 自定义校验数据
 *
 */
public interface CustomLicenseVerifier {
    /**
     * 自定义数据校验
     */
    Map<String, Map<String, String>> customVerify(ExtraLicenseContent extraContent);

}
