package com.aldafen.carhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Session.class)
public class AppInstallerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void installsThroughSessionAndReportsFailure() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        List<String> log = new ArrayList<>();
        String msg = AppInstaller.install(ctx, Host.apk(dir, "com.example.demo", 7, "0.7"), log::add);
        assertTrue(msg, msg.contains("成功"));
        assertEquals(7, ModuleManager.installedVersionCode(ctx, "com.example.demo"));
        assertTrue(log.contains("提交安装…"));

        File junk = new File(dir, "junk.apk");
        Files.writeString(junk.toPath(), "not an apk");
        msg = AppInstaller.install(ctx, junk, null);
        assertTrue(msg, msg.startsWith("安装失败：") && msg.contains("INSTALL_PARSE_FAILED_NOT_APK"));
    }
}
