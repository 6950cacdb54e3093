/*
 * Unit checks without a Spring context. The first test compares SerialNumberUtil's identity with
 * LicenseExtraContentHunter's lists, the second builds a HansLicenseManager on an empty
 * Preferences node, and the rest call DefaultLicenseVerifier's private extraVerify through
 * reflection with an ExtraLicenseContent built for this machine or for none.
 */
package com.veltatix.license.common.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltatix.license.common.ExtraLicenseContent;
import com.veltatix.license.common.HansLicenseManager;
import com.veltatix.license.common.util.SerialNumberUtil;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.NoLicenseInstalledException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The machine identity, the license manager without a license, and the machine limit rules.
 */
class LicenseChecksTest {

    @Test
    void machineIdentityHasNoNullSerialsAndNoLoopbackAddress() {
        SerialNumberUtil.SnVo snVo = SerialNumberUtil.getAllSn(true);
        assertNotNull(snVo.getCupId());
        assertNotNull(snVo.getMainboard());
        assertNotNull(snVo.getDiskId());
        // Passes only while the IPv4 list comes out in the same order on both calls.
        assertEquals(LicenseExtraContentHunter.getIpAddress(), snVo.getIps());
        assertFalse(snVo.getIps().stream().anyMatch(ip -> ip.startsWith("127.")));
        for (String mac : LicenseExtraContentHunter.getMacAddresses()) {
            // Each MAC must be uppercase hex pairs joined by '-', at least two of them, and not
            // all zeros.
            assertTrue(mac.matches("([0-9A-F]{2}-)+[0-9A-F]{2}"), mac);
            assertFalse(mac.matches("(00-)+00"), mac);
        }
    }

    @Test
    void cachelessVerifyThrowsWithNothingInstalled() throws Exception {
        // The manager keeps its license key under this node; a fresh node holds none, so
        // cachelessVerify throws before verify is reached, whatever /none.keystore holds.
        Preferences node = Preferences.userRoot().node("veltatix-license-test");
        try {
            DefaultKeyStoreParam keyStoreParam = new DefaultKeyStoreParam(LicenseChecksTest.class, "/none.keystore", "alias", "store_pwd1", null);
            HansLicenseManager manager = new HansLicenseManager(new DefaultLicenseParam("test", node, keyStoreParam, new DefaultCipherParam("store_pwd1")));
            assertThrows(NoLicenseInstalledException.class, manager::cachelessVerify);
        } finally {
            // removeNode deletes the node from the user preference store, also when the assertion
            // fails.
            node.removeNode();
        }
    }

    @Test
    void licenseNamingThisMachinePassesEveryMachineCheck() throws Exception {
        SerialNumberUtil.SnVo snVo = SerialNumberUtil.getAllSn(false);
        Set<String> macs = new HashSet<>(LicenseExtraContentHunter.getMacAddresses());
        ExtraLicenseContent extra = ExtraLicenseContent.builder()
                .isIpCheck(!snVo.getIps().isEmpty()).ipAddress(new HashSet<>(snVo.getIps()))
                .isMacCheck(!macs.isEmpty()).macAddress(macs)
                .isCpuCheck(true).cpuSerial(snVo.getCupId().toLowerCase())
                .isDiskCheck(true).diskSerial(snVo.getDiskId())
                .isBoardCheck(true).mainBoardSerial(snVo.getMainboard())
                .build();
        // extraVerify is expected to hand back the very content object it checked.
        assertSame(extra, extraVerify(extra));
    }

    @Test
    void eachMachineCheckRefusesAMachineTheLicenseDoesNotName() {
        // A value no real address or serial equals, so each enabled check should refuse.
        Set<String> other = Set.of("not-this-machine");
        assertRefused("IP地址未获授权！", ExtraLicenseContent.builder().isIpCheck(true).ipAddress(other).build());
        assertRefused("mac地址未获授权！", ExtraLicenseContent.builder().isMacCheck(true).macAddress(other).build());
        assertRefused("CPU序列号未获授权！", ExtraLicenseContent.builder().isCpuCheck(true).cpuSerial("not-this-machine").build());
        assertRefused("硬盘序列号未获授权！", ExtraLicenseContent.builder().isDiskCheck(true).diskSerial("not-this-machine").build());
        assertRefused("主板序列号未获授权！", ExtraLicenseContent.builder().isBoardCheck(true).mainBoardSerial("not-this-machine").build());
    }

    private static void assertRefused(String message, ExtraLicenseContent extra) {
        // Method.invoke wraps what extraVerify throws in InvocationTargetException, so the message
        // is read from its cause.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> extraVerify(extra));
        assertTrue(e.getCause() instanceof LicenseContentException);
        assertEquals(message, e.getCause().getMessage());
    }

    private static Object extraVerify(ExtraLicenseContent extra) throws Exception {
        DefaultLicenseVerifier verifier = new DefaultLicenseVerifier();
        // The verifier is built without Spring, so a default config bean, debug "false" and other
        // fields null, is put in by reflection.
        ReflectionTestUtils.setField(verifier, "configBean", new LicenseConfigBean());
        LicenseContent content = new LicenseContent();
        content.setExtra(extra);
        Method method = DefaultLicenseVerifier.class.getDeclaredMethod("extraVerify", LicenseContent.class);
        // extraVerify is private, so it is opened up for the call.
        method.setAccessible(true);
        return method.invoke(verifier, content);
    }
}
