/*
 * Installs and checks the software license at startup and every five minutes, and fetches a fresh
 * license file from a configured server when the file is absent or a check fails. Startup builds
 * the license parameters from the public key store settings, installs the file through the
 * manager, then verifies it. Verification runs the manager's own check first, then the IP, MAC,
 * CPU, disk and board rules carried in ExtraLicenseContent, then an optional CustomLicenseVerifier
 * bean. The licenseIsInstall flag ties these together: the scheduled job re-verifies while it is
 * true and redoes the full install while it is false, and the getters return null while it is
 * false.
 */
package com.veltatix.license.common.verify;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import com.veltatix.license.common.ExtraLicenseContent;
import com.veltatix.license.common.HansLicenseManager;
import com.veltatix.license.common.LicenseManagerHolder;
import com.veltatix.license.common.util.SerialNumberUtil;
import com.veltatix.license.common.verify.intercepter.LicenseWebMvcConfigurer;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseParam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 许可校验检验， 配合校验拦截器去使用
 */
@Component
@EnableScheduling
@Import({LicenseWebMvcConfigurer.class, LicenseConfigBean.class})
public class DefaultLicenseVerifier {

    private static final Logger log = LoggerFactory.getLogger(DefaultLicenseVerifier.class);

    @Autowired
    private LicenseConfigBean configBean;

    // Built by createLicenseParam before the manager is created; returned by getLicenseParam only
    // while licenseIsInstall is true.
    private LicenseParam licenseParam;

    private LicenseContent licenseContent;

    private HansLicenseManager licenseManager;

    @Autowired
    private ApplicationContext applicationContext;

    // Optional bean: when none exists, only the built-in checks run.
    @Autowired(required = false)
    private CustomLicenseVerifier customLicenseVerifier;

    // Custom data taken from the license's extra content on each verification.
    private Map<String, Map<String, String>> customLicenseContent;

    // Set true during verification and false on uninstall or on any caught failure; it decides
    // whether the scheduled job re-verifies or reinstalls.
    private boolean licenseIsInstall;

    // Holds the message of the latest caught exception; the shown code does not reset it when a
    // later check passes.
    public String errorMsg = "";

    /**
     * 卸载已安装的证书并重新安装校验
     */
    public boolean reSet() {
        try {
            // Uninstall runs only after a verification succeeded; a full install attempt follows
            // either way.
            if (licenseIsInstall) {
                if (configBean.getDebug().equals("true")) {
                    log.info("正在卸载原有授权证书");
                }
                licenseManager.uninstall();
                licenseIsInstall = Boolean.FALSE;
            }
            // applicationInitLicenseVerify catches its own exceptions, so true here means the
            // install ran, not that it passed; read licenseIsInstall or errorMsg for the outcome.
            applicationInitLicenseVerify();
            return true;
        } catch (Exception e) {
            if (configBean.getDebug().equals("true")) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 项目启动初始化
     */
    @PostConstruct
    private void applicationInitLicenseVerify() {
        try {
            // On any OS whose name is not Linux (case ignored), the configured path is replaced
            // with license.lic in the user's home directory.
            if (!System.getProperty("os.name").equalsIgnoreCase("LINUX")) {
                configBean.setLicensePath(System.getProperty("user.home") + "/license.lic");
            }
            File file = new File(configBean.getLicensePath());
            // A missing file is fetched before install; if no file gets written, install throws
            // and the catch below requests it again.
            if (!file.exists()) {
                downloadLicense(file);
            }
            SerialNumberUtil.getAllSn(configBean.getDebug().equals("true"));
            if (configBean.getDebug().equals("true")) {
                log.info("正在安装证书...");
            }
            // 创建证书参数
            this.createLicenseParam();
            // The manager is created only after createLicenseParam, so it receives the current
            // parameters.
            licenseManager = LicenseManagerHolder.getUtryLicenseManager(licenseParam);
            licenseManager.install(new File(configBean.getLicensePath()));
            // 校验授权
            this.verify();
        } catch (Exception e) {
            if (configBean.getDebug().equals("true")) {
                log.error("应用未正确授权！e:{}");
                e.printStackTrace();
            }
            // The message is kept and a new license is requested, so a later scheduled run can
            // install it.
            errorMsg = e.getMessage();
            licenseIsInstall = Boolean.FALSE;
            try {
                downloadLicense(new File(configBean.getLicensePath()));
            } catch (IOException ioe) {
                if (configBean.getDebug().equals("true")) {
                    log.error("下载license失败！ioe:{}");
                    ioe.printStackTrace();
                }
            }
        }
    }

    private void downloadLicense(File file) throws IOException {
        SerialNumberUtil.SnVo snVo = SerialNumberUtil.getAllSn(configBean.getDebug().equals("true"));
        String response = HttpUtil.get(configBean.getLicenseUrl() + "?cpuSerial=" + snVo.getCupId() + "&mainBoardSerial=" + snVo.getMainboard() + "&diskSerial=" + snVo.getDiskId() + "&ipAddress=" + String.join(",", snVo.getIps()));
        Map<String, Object> map = JSONUtil.toBean(response, Map.class);
        if (configBean.getDebug().equals("true")) {
            log.info("请求License结果：{}", map);
        }
        // Only a response whose code is 200 is acted on, and its content field is taken as the URL
        // of the license file; any other code leaves an existing file in place.
        if (map.get("code").toString().equals("200")) {
            if (file.exists()) {
                file.delete();
            }
            // saveUrlAs writes to the configured license path, which is the path of file in both
            // callers.
            file.createNewFile();
            try {
                saveUrlAs(map.get("content").toString());
            } catch (Exception e) {
                file.delete();
            }
        }
    }

    /**
     * 设置证书生成正文信息
     */
    private void createLicenseParam() {
        final Class clazz = DefaultLicenseVerifier.class;
        // Preferences node for this class's package, passed into the license parameters with the
        // subject.
        Preferences preference = Preferences.userNodeForPackage(clazz);

        // 设置对证书内容加密的秘钥
        CipherParam cipherParam = new DefaultCipherParam(configBean.getStorePwd());

        // The public key store is loaded as a resource relative to this class, under publicAlias
        // with storePwd; storePwd also keys the cipher, and the key password is passed as null.
        KeyStoreParam publicStoreParam = new DefaultKeyStoreParam(clazz, configBean.getPublicStorePath(), configBean.getPublicAlias(),
                configBean.getStorePwd(), null);

        this.licenseParam = new DefaultLicenseParam(configBean.getSubject(), preference, publicStoreParam, cipherParam);
    }

    /**
     * 校验License证书
     */
    private LicenseContent verify() throws Exception {
        // 校验证书
        LicenseContent tmpLicenseContent = licenseManager.cachelessVerify();
        // Stored before the extra rules run; once a failure clears licenseIsInstall,
        // getLicenseContent returns null anyway.
        this.licenseContent = tmpLicenseContent;
        // 执行额外配置校验规则
        ExtraLicenseContent extraLicenseContent = extraVerify(tmpLicenseContent);
        // 赋值自定义数据
        customLicenseContent = extraLicenseContent.getCustomContent();
        licenseIsInstall = Boolean.TRUE;
        if (configBean.getDebug().equals("true")) {
            log.info("证书基础校验规则通过！");
        }
        // 存在自定义证书配置
        if (customLicenseVerifier != null) {
            // Its return value is not used; only an exception from it counts as a failure, and the
            // caller's catch then clears licenseIsInstall.
            customLicenseVerifier.customVerify(extraLicenseContent);
            if (configBean.getDebug().equals("true")) {
                log.info("证书自定义校验通过！");
            }
        }
        return tmpLicenseContent;
    }

    /**
     * 额外的证书内容校验
     */
    private ExtraLicenseContent extraVerify(LicenseContent tmpLicenseContent) throws Exception {
        // The license's extra object must be an ExtraLicenseContent; any other type throws
        // ClassCastException, and null fails on the getCustomContent call.
        ExtraLicenseContent extraLicenseContent = (ExtraLicenseContent) tmpLicenseContent.getExtra();
        SerialNumberUtil.SnVo snVo = SerialNumberUtil.getAllSn(configBean.getDebug().equals("true"));

        // 赋值自定义数据
        customLicenseContent = extraLicenseContent.getCustomContent();
        licenseIsInstall = Boolean.TRUE;

        // 校验IP地址
        if (extraLicenseContent.isIpCheck()) {
            boolean verifyResult = false;
            // Passes when any local IP is in the licensed set; the break stops at the first match,
            // so verifyResult flips from false to true at most once.
            for (String ip : LicenseExtraContentHunter.getIpAddress()) {
                if (extraLicenseContent.getIpAddress().contains(ip)) {
                    verifyResult = !verifyResult;
                    break;
                }
            }
            if (!verifyResult) {
                throw new LicenseContentException("IP地址未获授权！");
            }
        }
        // 校验MAC地址
        if (extraLicenseContent.isMacCheck()) {
            boolean verifyResult = false;
            // Same rule for MAC addresses: one licensed match is enough.
            for (String mac : LicenseExtraContentHunter.getMacAddresses()) {
                if (extraLicenseContent.getMacAddress().contains(mac)) {
                    verifyResult = !verifyResult;
                    break;
                }
            }
            if (!verifyResult) {
                throw new LicenseContentException("mac地址未获授权！");
            }
        }

        // 校验cpu序列号
        if (extraLicenseContent.isCpuCheck() && !snVo.getCupId().equalsIgnoreCase(extraLicenseContent.getCpuSerial())) {
            // The comparison ignores case, e.g. a local abcd matches a licensed ABCD; a null
            // licensed serial never matches, because equalsIgnoreCase(null) is false.
            throw new LicenseContentException("CPU序列号未获授权！");
        }
        // 校验硬盘序列号
        if (extraLicenseContent.isDiskCheck() && !snVo.getDiskId().equalsIgnoreCase(extraLicenseContent.getDiskSerial())) {
            // Disk and board serials use the same case-insensitive comparison.
            throw new LicenseContentException("硬盘序列号未获授权！");
        }
        // 校验主板序列号
        if (extraLicenseContent.isBoardCheck() && !snVo.getMainboard().equalsIgnoreCase(extraLicenseContent.getMainBoardSerial())) {
            // Checks run in the order IP, MAC, CPU, disk, board, and the first one that fails
            // decides the message.
            throw new LicenseContentException("主板序列号未获授权！");
        }
        return extraLicenseContent;
    }

    /**
     * 获取自定义的license证书附属信息
     */
    public Map<String, Map<String, String>> getCustomLicenseContent() {
        // This getter and the two below return null unless the last verification passed.
        if (licenseIsInstall) {
            return customLicenseContent;
        }
        return null;
    }

    public LicenseParam getLicenseParam() {
        if (licenseIsInstall) {
            return licenseParam;
        }
        return null;
    }

    public LicenseContent getLicenseContent() {
        if (licenseIsInstall) {
            return licenseContent;
        }
        return null;
    }

    /**
     * 定时校验证书
     */
    @Scheduled(cron = "0 0/5 * * * ?")
    public void sheduleVerifyLicense() {
        // The cron fires at second 0 of every fifth minute, e.g. 10:00, 10:05, 10:10; it
        // re-verifies when a license is in place and otherwise retries the full install.
        try {
            if (licenseIsInstall) {
                // 重新校验证书
                verify();
            } else {
                applicationInitLicenseVerify();
            }
            if (configBean.getDebug().equals("true")) {
                log.info("定时校验证书通过！");
            }
        } catch (Exception e) {
            if (configBean.getDebug().equals("true")) {
                log.error("证书授权失败！e:{}");
                e.printStackTrace();
            }
            // Clearing the flag makes the getters return null and sends the next run through the
            // full install, which uses the newly downloaded file.
            errorMsg = e.getMessage();
            licenseIsInstall = Boolean.FALSE;
            try {
                downloadLicense(new File(configBean.getLicensePath()));
            } catch (IOException ioe) {
                if (configBean.getDebug().equals("true")) {
                    log.error("下载license失败！ioe:{}");
                    ioe.printStackTrace();
                }
            }
        }
    }

    // Streams the file at fileUrl into the configured license path in 4096-byte chunks; exceptions
    // are caught and printed here rather than thrown to the caller.
    public void saveUrlAs(String fileUrl) {
        FileOutputStream fileOut = null; // 文件输出流
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            URL httpUrl = new URL(fileUrl);
            conn = (HttpURLConnection) httpUrl.openConnection();
            // 以GET方式请求
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 不使用缓存
            conn.setUseCaches(false);
            //连接指定的资源
            conn.connect();
            //获取网络输入流
            inputStream = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // 写入证书文件
            fileOut = new FileOutputStream(configBean.getLicensePath());
            BufferedOutputStream bos = new BufferedOutputStream(fileOut);

            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; each pass writes only the bytes just read, so a
            // short last chunk is written as is.
            int length = bis.read(buf);
            //保存文件
            while (length != -1) {
                bos.write(buf, 0, length);
                length = bis.read(buf);
            }
            // Closing the buffered output flushes its remaining bytes to the file.
            bos.close();
            bis.close();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
