package com.aldafen.carhelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** 经 su 跑 shell 命令；没有 root 通道时各方法返回 null。 */
final class RootShell {
    private RootShell() {}

    /** su 能应答时返回它的输出（非 null），否则 null。 */
    static String ensure() {
        String out = run("id", 10_000, true);
        return out == null ? null : out.trim();
    }

    /** 经 su -c 跑 cmd，返回全部输出（stdout+stderr）；没有通道或超时返回 null。 */
    static String sh(String cmd, long timeoutMs) { return run(cmd, timeoutMs, false); }

    /** pm install -r 装 APK；返回提示（成功含“成功”），没有通道返回 null。 */
    static String installApk(File apk) {
        String out = sh("pm install -r '" + apk.getAbsolutePath().replace("'", "'\\''") + "' 2>&1", 180_000);
        if (out == null) return null;
        if (out.contains("Success")) return "安装成功。";
        String detail = "";
        for (String line : out.split("\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            detail = t;
            if (t.contains("Failure [")) break;
        }
        return "安装失败：" + (detail.isEmpty() ? "pm 没有输出" : detail);
    }

    private static String run(String cmd, long timeoutMs, boolean needZeroExit) {
        Process p;
        try { p = new ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start(); }
        catch (Exception e) { return null; }   // 没有 su
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // 另起线程读输出，免得管道写满卡住进程
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) synchronized (buf) { buf.write(b, 0, n); }
            } catch (Exception ignored) {}
        }, "root-shell-out");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
                return null;
            }
            reader.join(2000);
        } catch (InterruptedException e) {
            p.destroyForcibly(); Thread.currentThread().interrupt(); return null;
        }
        if (needZeroExit && p.exitValue() != 0) return null;
        synchronized (buf) { return new String(buf.toByteArray(), StandardCharsets.UTF_8); }
    }
}
