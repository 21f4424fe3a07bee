package com.aldafen.carhelper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * 测试里替车机系统干活：把提交的安装会话装进 Robolectric 的包管理器，把 stubs/pm 记下的包同步进去；
 * 另外起模块服务器替身、用 aapt 造测试 APK。
 */
public final class Host {
    private Host() {}
    /** stubs/pm 的安装记录（stubs/su 把设备的 /data 放在 target/device-data）。 */
    static final Path PACKAGES = Paths.get("target/device-data/system/packages.list");

    /** 查包时先把 stubs/pm 记下的版本同步进 Robolectric 的包管理器，像系统装完后那样。 */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class PackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected PackageInfo getPackageInfo(String pkg, int flags) throws android.content.pm.PackageManager.NameNotFoundException {
            try {
                if (Files.exists(PACKAGES)) for (String line : Files.readAllLines(PACKAGES)) {
                    String[] f = line.split(" ", 3);
                    if (f.length < 2 || !f[0].equals(pkg)) continue;
                    PackageInfo info = new PackageInfo();
                    info.packageName = pkg; info.versionCode = Integer.parseInt(f[1]); info.versionName = f.length > 2 ? f[2] : "";
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
                }
            } catch (IOException ignored) {}
            return super.getPackageInfo(pkg, flags);
        }
    }

    /** 起 stubs/module_index.py，端口取自 carhelper.host（surefire 里设定）；已经在跑就直接用。 */
    static synchronized void startIndex() throws Exception {
        String host = System.getProperty("carhelper.host");
        if (answers(host)) return;
        Process p = new ProcessBuilder("python3", "stubs/module_index.py", "--port", String.valueOf(new URL(host).getPort())).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 100 && !answers(host); i++) Thread.sleep(200);
    }

    private static boolean answers(String host) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(host + "/modules/index.json").openConnection();
            c.setConnectTimeout(500);
            return c.getResponseCode() == 200;
        } catch (IOException e) { return false; }
    }

    /** 会话写入的字节落到临时文件，commit 时按文件里的 APK 装上并回送结果。 */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private File file;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            file = File.createTempFile("session", ".apk");
            return new FileOutputStream(file);
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            Intent status = new Intent();
            String error = installFile(file);
            status.putExtra(PackageInstaller.EXTRA_STATUS, error == null ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID);
            if (error != null) status.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, error);
            try { statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null); }
            catch (IntentSender.SendIntentException e) { throw new RuntimeException(e); }
        }
    }

    /** 像系统那样装一个 APK 文件；返回 null 表示装上，否则是系统的失败说明。 */
    static String installFile(File apk) {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) return "INSTALL_PARSE_FAILED_NOT_APK: Failed to parse " + apk;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return null;
    }

    /** 屏幕上每个 TextView（含按钮）的字，一行一个。 */
    static String screen(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(screen(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** 一边让主线程处理消息，一边等 done 成立，最多 ms 毫秒。 */
    static boolean idleUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** 用 aapt 打一个只有清单的 APK。 */
    static File apk(File dir, String pkg, int versionCode, String versionName) throws Exception {
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml"), out = new File(dir, pkg + "-" + versionCode + ".apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionName + "\"><application/></manifest>");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("aapt 失败");
        return out;
    }
}
