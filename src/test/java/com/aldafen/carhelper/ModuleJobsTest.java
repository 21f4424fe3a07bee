/*
 * Drives ModuleManager against the module index that Host.startIndex() serves before each test. It
 * checks the listing, an install of each module kind, and the message each failure returns. Tests
 * look modules up by id through a helper that caches one fetchAll() result. Installs take a log
 * sink (or null) and return a user-facing message, which the assertions match exactly or by
 * substring.
 */
package com.aldafen.carhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 对着测试起的模块服务器替身，走 ModuleManager 的各个活。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.PackageManager.class})
public class ModuleJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    // Relative to the working directory. The talk install's grant, appops and script files are
    // read back from under this path.
    private static final Path DEVICE = Paths.get("target/device-data");

    // Clears the package record and the grant and appops files so that one test's install cannot
    // satisfy another test's file or version checks.
    @Before public void setUp() throws Exception {
        Host.startIndex();
        Files.deleteIfExists(Host.PACKAGES);
        Files.deleteIfExists(DEVICE.resolve("system/grants"));
        Files.deleteIfExists(DEVICE.resolve("system/appops"));
    }

    // JUnit makes a new instance per test, so this cache lasts for one test only.
    private List<ModuleManager.Module> list;

    // Linear search by id. An unknown id throws AssertionError carrying the id, which fails the
    // test at once.
    private ModuleManager.Module module(String id) throws Exception {
        if (list == null) list = ModuleManager.fetchAll();
        for (ModuleManager.Module m : list) if (m.id.equals(id)) return m;
        throw new AssertionError(id);
    }

    @Test public void browseListsEveryEntry() throws Exception {
        List<ModuleManager.Module> all = ModuleManager.fetchAll();
        // Later asserts rely on index order: entries 2 to 5 are the talk, broken-manifest,
        // no-release and beta cases.
        assertEquals(9, all.size());
        ModuleManager.Module apk = all.get(0);
        assertEquals("示例应用", apk.name);
        assertEquals("已上线", ModuleManager.statusLabel(apk.status));
        assertEquals("一个普通 APK 模块", apk.tagline);
        assertEquals("1.3", apk.latest.versionName);
        assertEquals("", ModuleManager.installedVersionName(ctx, apk.pkg));
        assertEquals("talk", all.get(2).handler);   // 清单在 index 给的 manifest 路径
        assertTrue(all.get(3).error.startsWith("模块信息读取失败"));
        assertNull(all.get(4).latest);
        assertEquals("beta", ModuleManager.statusLabel(all.get(5).status));
    }

    @Test public void installsApkModule() throws Exception {
        List<String> log = new ArrayList<>();
        String msg = ModuleManager.install(ctx, module("demo-apk"), log::add);
        assertTrue(msg, msg.contains("成功"));
        assertEquals(3, ModuleManager.installedVersionCode(ctx, "com.aldafen.demo.app"));
        assertTrue(log.toString(), log.contains("校验通过，开始安装 示例应用…"));
    }

    @Test public void installsZipModuleThroughRootShell() throws Exception {
        List<String> log = new ArrayList<>();
        assertEquals("安装成功。", ModuleManager.install(ctx, module("demo-zip"), log::add));
        assertTrue(log.toString(), log.contains("  installing tool") && log.contains("  Success") && log.contains("  done"));
        assertEquals("0.5", ModuleManager.installedVersionName(ctx, "com.aldafen.demo.tool"));
    }

    @Test public void installsTalkModule() throws Exception {
        assertEquals("安装成功。", ModuleManager.install(ctx, module("talk"), null));
        assertTrue(Files.readString(DEVICE.resolve("system/grants")).contains("com.aldafen.demo.talk android.permission.RECORD_AUDIO"));
        assertTrue(Files.readString(DEVICE.resolve("system/appops")).contains("com.aldafen.demo.talk SYSTEM_ALERT_WINDOW allow"));
        Path logFile = DEVICE.resolve("local/tmp/nomic/car_extras.log");
        // The started line may appear after install returns, so this polls up to 20 times at 100
        // ms (about 2 s) before asserting.
        for (int i = 0; i < 20 && !(Files.exists(logFile) && Files.readString(logFile).contains("car_extras started")); i++) Thread.sleep(100);
        assertTrue(Files.isRegularFile(DEVICE.resolve("local/tmp/nomic/car_extras.sh")));
        assertTrue(Files.readString(logFile).contains("car_extras started"));
    }

    @Test public void errorPaths() throws Exception {
        assertEquals("文件校验没通过，请重试。", ModuleManager.install(ctx, module("badsha"), null));
        assertEquals("模块包里没有安装脚本。", ModuleManager.install(ctx, module("noscript"), null));
        String fail = ModuleManager.install(ctx, module("failzip"), null);
        assertTrue(fail, fail.startsWith("模块安装失败：Failure [INSTALL_PARSE_FAILED_NOT_APK"));
        assertEquals("需要先更新 06车机助手。", ModuleManager.install(ctx, module("future"), null));
        assertEquals("这个模块还没上架。", ModuleManager.install(ctx, module("soon"), null));
        // Version 9 sits above the versionCode 3 that demo-apk installs (see installsApkModule),
        // so installing demo-apk again must be refused as a downgrade.
        PackageInfo newer = new PackageInfo(); newer.packageName = "com.aldafen.demo.app"; newer.versionCode = 9;
        shadowOf(ctx.getPackageManager()).installPackage(newer);
        String down = ModuleManager.install(ctx, module("demo-apk"), null);
        // Drops the cache, so the next module() call refetches and returns a Module object that no
        // earlier step has used.
        list = null;
        assertTrue(down, down.contains("不能降级"));
        ModuleManager.Module away = module("badsha");
        // The install should pass the connection error text through in its returned message
        // instead of throwing.
        away.latest.file = "http://127.0.0.1:9/badsha.apk";   // 连不上的主机
        String msg = ModuleManager.install(ctx, away, null);
        assertTrue(msg, msg.contains("Connection refused"));
    }
}
