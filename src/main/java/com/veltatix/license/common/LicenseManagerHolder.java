/*
 * Hands out the HansLicenseManager used for installing and verifying the license, through a
 * synchronized static accessor.
 */
package com.veltatix.license.common;

import de.schlichtherle.license.LicenseParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：获取获权管理
 */
public class LicenseManagerHolder {
    private static final Logger log = LoggerFactory.getLogger(LicenseManagerHolder.class);

    private static HansLicenseManager hansLicenseManager;

    public synchronized static HansLicenseManager getUtryLicenseManager(LicenseParam param) {
        // Returns the held instance if one is set, otherwise builds a new manager from param.
        return null != hansLicenseManager ? hansLicenseManager : new HansLicenseManager(param);
    }
}
