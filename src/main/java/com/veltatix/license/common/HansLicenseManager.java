package com.veltatix.license.common;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.license.NoLicenseInstalledException;

/**
 * 描述：证书管理，校验时不使用缓存的证书
 */
public class HansLicenseManager extends LicenseManager {

    public HansLicenseManager(LicenseParam param) {
        super(param);
    }

    /**
     * Decodes the stored license again on every call and checks its signature, subject and dates,
     * so an expired license fails at the next check. Throws when no license is installed.
     */
    public synchronized LicenseContent cachelessVerify() throws Exception {
        byte[] key = getLicenseKey();
        if (null == key) {
            throw new NoLicenseInstalledException(getLicenseParam().getSubject());
        }
        return verify(key, getLicenseNotary());
    }
}
