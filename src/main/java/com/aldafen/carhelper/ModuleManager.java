/*
 * Fetches a module index over HTTP, fills in each listed module from its own manifest in parallel,
 * and installs a chosen module's latest artifact. install checks the manifest and the helper's own
 * version, then downloads the artifact into the cache, hashing it as it arrives. It then routes by
 * format and handler: APK artifacts go to AppInstaller, "talk" zips are unpacked so their Talk.apk
 * is installed through RootShell, and other zips are unpacked so their install.sh runs through
 * RootShell. Install steps report results as user-facing strings and stream progress lines through
 * Log, and both root paths end by polling the package manager for the expected package and
 * version.
 */
package com.aldafen.carhelper;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 拉取模块清单，并把某个模块下载、校验、解压后装上。 */
final class ModuleManager {
    private ModuleManager() {}
    /**
     * HOST is the base that abs puts in front of relative manifest paths; MODULES is the base for
     * the index and for relative artifact file names. The system property carhelper.host
     * overrides HOST.
     */
    static final String HOST = System.getProperty("carhelper.host", "https://module-index.example");
    static final String MODULES = HOST + "/modules";

    /**
     * Receives one progress or script-output line at a time; callers may pass null, and each use
     * checks for that.
     */
    interface Log { void onLog(String line); }

    /** 模块清单里的字段。 */
    static final class Module {
        /**
         * Fields start as empty strings so unfilled values read as empty rather than null; error
         * is set only when this module's manifest could not be fetched or parsed.
         */
        String id = "", name = "", english = "", status = "", tagline = "", description = "";
        String pkg = "", handler = "", error = "";
        /**
         * Stays null when the manifest has no "latest" object or failed to load, and install then
         * answers that the module is not listed yet.
         */
        Latest latest;
    }

    static final class Latest {
        String versionName = "", notes = "";
        /**
         * A versionCode of 0 turns off the package version checks after download and after
         * install.
         */
        int versionCode = 0, minHelperVersionCode = 0;
        /**
         * applyManifest lower-cases format and sha256, so comparisons with "apk"/"zip" and with
         * the lowercase hex digest line up.
         */
        String file = "", format = "", sha256 = "";
        /**
         * 0 means no size is declared, which skips the length check in download.
         */
        long sizeBytes = 0;
    }

    /** 中文状态标签（内部词面→标签）。 */
    static String statusLabel(String s) {
        // null gives an empty label, and any status outside the five known ones is shown
        // unchanged.
        if (s == null) return "";
        switch (s) {
            case "stable": return "已上线";
            case "preview": return "预览版";
            case "in-progress": return "开发中";
            case "planned": return "规划中";
            case "deprecated": return "已弃用";
            default: return s;
        }
    }

    /** 拉清单。网络失败时抛异常。 */
    static List<Module> fetchAll() throws Exception {
        // httpGet has already retried three times before throwing; the JSON parse throws if the
        // body is not an object.
        JSONObject index = new JSONObject(httpGet(MODULES + "/index.json"));
        JSONArray arr = index.optJSONArray("modules");
        List<Module> out = new ArrayList<>();
        // An index without a "modules" array yields an empty list rather than an error.
        if (arr == null) return out;
        List<String> manifestUrls = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // Entries that are not objects or have no id are skipped, and a manifest URL is added
            // only together with its module, so manifestUrls stays index-aligned with out.
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            Module m = new Module();
            m.id = o.optString("id", "");
            m.name = o.optString("name", m.id);
            m.english = o.optString("english", "");
            m.status = o.optString("status", "");
            m.tagline = o.optString("tagline", "");
            if (m.id.isEmpty()) continue;
            out.add(m);
            // The fallback path is relative and is resolved later by abs; for example id "talk"
            // gives HOST + "/modules/talk.json".
            manifestUrls.add(o.optString("manifest", "/modules/" + m.id + ".json"));
        }
        // One thread per module fetches manifests concurrently; each worker writes only to its own
        // Module, so no other state is shared.
        Thread[] workers = new Thread[out.size()];
        for (int i = 0; i < out.size(); i++) {
            final Module row = out.get(i);
            final String manifestUrl = manifestUrls.get(i);
            Thread worker = new Thread(() -> {
                // A failed manifest is recorded in row.error instead of aborting the whole list,
                // and the values read from the index remain.
                try { applyManifest(row, new JSONObject(httpGet(abs(manifestUrl)))); }
                catch (Exception e) { row.error = "模块信息读取失败：" + e.getMessage(); }
            }, "module-manifest-" + i);
            workers[i] = worker;
            worker.start();
        }
        // Waits for every worker before returning, even when interrupted; the interrupt flag is
        // restored afterwards instead of propagating.
        boolean interrupted = false;
        for (Thread worker : workers) {
            while (true) {
                try { worker.join(); break; }
                catch (InterruptedException e) { interrupted = true; }
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return out;
    }

    /**
     * Manifest values override the index values only when present; description, package and
     * handler fall back to empty.
     */
    private static void applyManifest(Module m, JSONObject manifest) {
        m.name = manifest.optString("name", m.name);
        m.english = manifest.optString("english", m.english);
        m.status = manifest.optString("status", m.status);
        m.tagline = manifest.optString("tagline", m.tagline);
        m.description = manifest.optString("description", "");
        m.pkg = manifest.optString("package", "");
        m.handler = manifest.optString("handler", "");
        JSONObject lt = manifest.optJSONObject("latest");
        if (lt == null) return;
        Latest latest = new Latest();
        latest.versionName = lt.optString("versionName", "");
        latest.versionCode = lt.optInt("versionCode", 0);
        latest.minHelperVersionCode = lt.optInt("minHelperVersionCode", 0);
        latest.notes = lt.optString("notes", "");
        JSONObject ar = lt.optJSONObject("artifact");
        if (ar != null) {
            latest.file = ar.optString("file", "");
            // An artifact without a format is treated as "apk"; with no artifact at all, format
            // stays empty, which install and download also treat as apk.
            latest.format = ar.optString("format", "apk").toLowerCase(Locale.US);
            latest.sha256 = ar.optString("sha256", "").toLowerCase(Locale.US);
            latest.sizeBytes = ar.optLong("sizeBytes", 0);
        }
        // latest is set even without an artifact; download then refuses because the file name is
        // empty.
        m.latest = latest;
    }

    /**
     * Returns 0 for an empty package name or when the lookup fails for any reason, such as the
     * package not being installed.
     */
    static int installedVersionCode(Context ctx, String pkg) {
        if (pkg == null || pkg.isEmpty()) return 0;
        try { return ctx.getPackageManager().getPackageInfo(pkg, 0).versionCode; }
        catch (Throwable t) { return 0; }   // 找不到包 → 0
    }

    /**
     * Same lookup as installedVersionCode, returning "" for an empty name, a missing package or a
     * null versionName.
     */
    static String installedVersionName(Context ctx, String pkg) {
        if (pkg == null || pkg.isEmpty()) return "";
        try {
            String name = ctx.getPackageManager().getPackageInfo(pkg, 0).versionName;
            return name != null ? name : "";
        }
        catch (Throwable t) { return ""; }
    }

    /** 下载、校验、装上模块。返回结果提示（成功也给提示）；进度/每条脚本输出经 Log 流式回传。 */
    static String install(Context ctx, Module m, Log log) {
        // All checks here run before any network traffic.
        if (m.latest == null) return "这个模块还没上架。";
        // For example, minHelperVersionCode 120 with the helper at version 110 stops here.
        if (m.latest.minHelperVersionCode > selfVersionCode(ctx)) return "需要先更新 06车机助手。";
        // ModuleCompat.reason returns null when the module can go on, otherwise a message that is
        // returned unchanged.
        String reason = ModuleCompat.reason(ctx, m);
        if (reason != null) return reason;
        String fmt = (m.latest.format == null || m.latest.format.isEmpty()) ? "apk" : m.latest.format;
        if (!"apk".equals(fmt) && !"zip".equals(fmt)) return "这个模块暂时还不能安装。";

        File artifact;
        // download throws exceptions whose messages are already meant for the user; toString is
        // the fallback when the message is null.
        try { artifact = download(ctx, m, log); } catch (Exception e) { return e.getMessage() == null ? e.toString() : e.getMessage(); }
        try {
            if ("apk".equals(fmt)) return installApk(ctx, m, artifact, log);
            // handler only matters for zip artifacts; an apk artifact ignores it.
            if ("talk".equals(m.handler)) return installTalkZip(ctx, m, artifact, log);
            return installZip(ctx, m, artifact, log);
        } catch (Throwable t) {
            return "安装失败：" + t;
        } finally {
            // The downloaded artifact is removed after every outcome, success included.
            try { artifact.delete(); } catch (Throwable ignored) {}
        }
    }

    /** 应用级模块：校验包名/版本后交给 AppInstaller 安装。 */
    private static String installApk(Context ctx, Module m, File apk, Log log) {
        try {
            // Parses the archive without installing it, so the package name and version can be
            // compared with the manifest first.
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null) return "下载的文件不是有效 APK。";
            // An empty pkg in the manifest skips the name comparison.
            if (!m.pkg.isEmpty() && !m.pkg.equals(info.packageName)) return "安装包与模块信息不一致，请稍后重试。";
            if (m.latest.versionCode > 0 && info.versionCode != m.latest.versionCode) return "安装包版本不对，请稍后重试。";
            String msg = AppInstaller.install(ctx, apk, s -> { if (log != null) log.onLog(s); });
            // A null answer from AppInstaller becomes a fixed message so callers always get text.
            return msg == null ? "安装结束（没有结果）" : msg;
        } catch (Throwable t) {
            return "安装失败：" + t;
        }
    }

    /** zip 模块：解压并执行模块 install.sh。 */
    private static String installZip(Context ctx, Module m, File zip, Log log) {
        // A null from RootShell.ensure means no shell channel, checked before anything is
        // unpacked.
        if (RootShell.ensure() == null) return "需要先打开 ADB（或 root）才能安装这个模块。";
        // Scratch directory per module version, for example cache/modules_tmp/x-7 for id "x"
        // version 7; it is cleared first so leftover files from earlier runs cannot mix in.
        File tmp = new File(ctx.getCacheDir(), "modules_tmp/" + m.id + "-" + m.latest.versionCode);
        try {
            deleteRecursive(tmp);
            if (!tmp.mkdirs()) return "创建模块目录失败。";
            unzip(zip, tmp);
            if (!new File(tmp, "install.sh").isFile()) return "模块包里没有安装脚本。";
            if (log != null) log.onLog("安装 " + m.name + "…");
            // The path is single-quoted with embedded quotes rewritten as '\'' ; "echo __RC:$?"
            // appends install.sh's exit status as a marker, because the shell call returns only
            // text; the timeout is 180 s.
            String out = RootShell.sh("cd '" + tmp.getAbsolutePath().replace("'", "'\\''") + "' && sh install.sh; echo __RC:$?", 180_000);
            if (out == null) return "没有 root 通道：先在 TBox 入口把 ADB 打开（一次即可）。";
            // Forwards script output line by line, indented, leaving out blanks and the exit
            // marker.
            for (String line : out.split("\n")) {
                String s = line.trim();
                if (!s.isEmpty() && !s.startsWith("__RC:") && log != null) log.onLog("  " + s);
            }
            if (!out.contains("__RC:0")) return "模块安装失败：" + failureDetail(out);
            // A zero exit status is not enough; the package must also be found with the expected
            // version.
            String verifyError = verifyInstalled(ctx, m);
            return verifyError == null ? "安装成功。" : verifyError;
        } catch (Exception e) {
            return "安装失败：" + (e.getMessage() == null ? e.toString() : e.getMessage());
        } finally { deleteRecursive(tmp); }
    }

    /** talk 模块：解压后装 Talk.apk，授权并启动包里附带的 car_extras.sh。 */
    private static String installTalkZip(Context ctx, Module m, File zip, Log log) {
        if (RootShell.ensure() == null) return "需要先打开 ADB（或 root）才能安装这个模块。";
        File tmp = new File(ctx.getCacheDir(), "modules_tmp/" + m.id + "-" + m.latest.versionCode);
        try {
            deleteRecursive(tmp);
            if (!tmp.mkdirs()) return "创建模块目录失败。";
            unzip(zip, tmp);
            // Talk.apk must sit at the archive root; car_extras.sh is optional.
            File apk = new File(tmp, "Talk.apk");
            File script = new File(tmp, "car_extras.sh");
            if (!apk.isFile()) return "模块包里没有 Talk.apk。";
            // Same package name and version checks as installApk, applied to the inner APK.
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info == null) return "下载的文件不是有效 APK。";
            if (!m.pkg.isEmpty() && !m.pkg.equals(info.packageName)) return "安装包与模块信息不一致，请稍后重试。";
            if (m.latest.versionCode > 0 && info.versionCode != m.latest.versionCode) return "安装包版本不对，请稍后重试。";
            if (log != null) log.onLog("安装 " + m.name + "…");
            String install = RootShell.installApk(apk);
            if (log != null) log.onLog("  " + (install == null ? "?" : install.replace('\n', ' ')));
            // The reply from RootShell.installApk counts as success only if it contains "成功";
            // otherwise that reply is returned as the message.
            if (install == null || !install.contains("成功")) {
                return install == null ? "安装失败，请重试。" : install;
            }
            if (!m.pkg.isEmpty()) {
                // Grants microphone access and allows the overlay app-op; errors are sent to
                // /dev/null and the result is not checked.
                RootShell.sh("pm grant " + m.pkg + " android.permission.RECORD_AUDIO 2>/dev/null; "
                        + "appops set " + m.pkg + " SYSTEM_ALERT_WINDOW allow 2>/dev/null", 15_000);
            }
            if (script.isFile()) {
                // Copies the script into /data/local/tmp/nomic, stops any copy already running
                // from that path, then starts it detached with setsid nohup so it outlives this
                // shell, with output in car_extras.log.
                RootShell.sh("mkdir -p /data/local/tmp/nomic; "
                        + "cp '" + script.getAbsolutePath().replace("'", "'\\''")
                        + "' /data/local/tmp/nomic/car_extras.sh && chmod 755 /data/local/tmp/nomic/car_extras.sh; sync; "
                        + "pkill -f '/data/local/tmp/nomic/car_extras.sh' 2>/dev/null; "
                        + "setsid nohup sh /data/local/tmp/nomic/car_extras.sh >/data/local/tmp/nomic/car_extras.log 2>&1 &", 30_000);
            }
            String verifyError = verifyInstalled(ctx, m);
            return verifyError == null ? "安装成功。" : verifyError;
        } catch (Exception e) {
            return "安装失败：" + (e.getMessage() == null ? e.toString() : e.getMessage());
        } finally { deleteRecursive(tmp); }
    }

    /**
     * Returns null when no package is named or the check passes; otherwise a message.
     */
    private static String verifyInstalled(Context ctx, Module m) {
        if (m.pkg.isEmpty()) return null;
        int code = 0;
        // Polls up to 12 times, 250 ms apart (about 3 s), for the package manager to report the
        // new package; an interrupt ends polling early.
        for (int attempt = 0; attempt < 12; attempt++) {
            code = installedVersionCode(ctx, m.pkg);
            if (code > 0) break;
            try { Thread.sleep(250); } catch (InterruptedException e) { break; }
        }
        if (code <= 0) return "安装后没有找到 " + m.name + "。";
        if (m.latest.versionCode > 0 && code != m.latest.versionCode) return "安装后的版本不对，请重试。";
        return null;
    }

    /**
     * Prefers the first line mentioning "Failure [" or "INSTALL_FAILED", otherwise the last
     * non-blank line that is not the marker; for example "a\nb\n__RC:1" gives "b".
     */
    private static String failureDetail(String out) {
        if (out == null) return "没有输出";
        String fallback = "";
        for (String line : out.split("\n")) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("__RC:")) continue;
            fallback = t;
            if (t.contains("Failure [") || t.contains("INSTALL_FAILED")) {
                // Long lines are cut to 220 characters plus an ellipsis.
                return t.length() > 220 ? t.substring(0, 220) + "…" : t;
            }
        }
        if (fallback.isEmpty()) return "没有输出";
        return fallback.length() > 220 ? fallback.substring(0, 220) + "…" : fallback;
    }

    private static void unzip(File zip, File dst) throws Exception {
        // The trailing separator keeps a sibling such as "dst-x" from passing the prefix test, and
        // entries like "../x" that resolve outside dst throw.
        String root = dst.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e; byte[] buf = new byte[8192];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dst, e.getName());
                if (!out.getCanonicalPath().startsWith(root)) throw new Exception("模块包路径异常。");
                // mkdirs returning false is tolerated when the directory already exists.
                if (e.isDirectory()) { if (!out.mkdirs() && !out.isDirectory()) throw new Exception("解压失败。"); }
                else {
                    File p = out.getParentFile(); if (p != null && !p.exists() && !p.mkdirs()) throw new Exception("解压失败。");
                    // zin.read returns data only up to the end of the current entry.
                    try (OutputStream os = new FileOutputStream(out)) { int n; while ((n = zin.read(buf)) > 0) { os.write(buf, 0, n); } }
                }
                zin.closeEntry();
            }
        }
    }

    /**
     * Deletes children before their directory; failures are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) { File[] c = f.listFiles(); if (c != null) for (File x : c) deleteRecursive(x); }
        try { f.delete(); } catch (Throwable ignored) {}
    }

    private static File download(Context ctx, Module m, Log log) throws Exception {
        Latest latest = m.latest;
        String fmt = (latest.format == null || latest.format.isEmpty()) ? "apk" : latest.format;
        if (!"apk".equals(fmt) && !"zip".equals(fmt)) throw new Exception("这个模块暂时还不能安装。");
        if (latest.file.isEmpty()) throw new Exception("这个模块缺少安装包信息。");
        // A manifest without a hash is refused, so every download is hash-checked.
        if (latest.sha256.isEmpty()) throw new Exception("模块清单缺少 SHA-256 校验信息，已拒绝安装。");
        // Absolute http(s) file values are used as is; otherwise the file is taken from
        // MODULES/<id>/.
        String url = latest.file.startsWith("http") ? latest.file : MODULES + "/" + m.id + "/" + latest.file;
        File dir = new File(ctx.getCacheDir(), "modules"); if (!dir.exists() && !dir.mkdirs()) throw new Exception("建缓存目录失败。");
        // Named id-versionCode.format in the cache, so a repeat download of the same version
        // overwrites it.
        File dst = new File(dir, m.id + "-" + latest.versionCode + "." + fmt);
        if (log != null) log.onLog("下载 " + m.name + " v" + latest.versionName + "…");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        // Asking for no content encoding keeps the counted bytes and the hash on the raw file,
        // comparable with sizeBytes and sha256.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Cache-Control", "no-cache");
        // The hash is updated while streaming, so the file is not read a second time for it.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try {
            int code = c.getResponseCode();
            // Any status outside 200–299 fails; for example 404 / 100 is 4.
            if (code / 100 != 2) throw new Exception("下载失败：HTTP " + code);
            long total = 0;
            try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) { os.write(buf, 0, n); md.update(buf, 0, n); total += n; }
            }
            if (latest.sizeBytes > 0 && total != latest.sizeBytes) throw new Exception("下载的文件不完整，请重试。");
            if (total < 4) throw new Exception("下载内容为空。");
            byte[] head = new byte[4];
            try (InputStream in = new FileInputStream(dst)) {
                // Both apk and zip artifacts are ZIP archives, which begin with the bytes 'P',
                // 'K', 3, 4.
                if (in.read(head) < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4)
                    throw new Exception("下载的文件不对，请重试。");
            }
            String got = hex(md.digest());
            if (!latest.sha256.isEmpty() && !got.equalsIgnoreCase(latest.sha256)) throw new Exception("文件校验没通过，请重试。");
            if (log != null) log.onLog("校验通过，开始安装 " + m.name + "…");
            return dst;
        } catch (Exception e) {
            // A partial or rejected file is removed before the exception is rethrown.
            try { dst.delete(); } catch (Throwable ignored) {}
            throw e;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Returns 0 if the app's own package info cannot be read.
     */
    private static int selfVersionCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }

    /** 模块清单/包里用的相对路径补全为 HOST 下的绝对地址。 */
    private static String abs(String u) { return u.startsWith("http") ? u : HOST + (u.startsWith("/") ? u : "/" + u); }

    /**
     * Up to three attempts 700 ms apart; an interrupt during the pause ends retrying, and the last
     * failure is rethrown.
     */
    private static String httpGet(String url) throws Exception {
        Exception last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Accept", "application/json");
            try {
                int code = c.getResponseCode();
                // On an error status the error body is read and then discarded with an "HTTP code"
                // exception, which counts as a failed attempt.
                InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
                if (in == null) throw new Exception("HTTP " + code);
                try (in) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    String body = new String(os.toByteArray(), "UTF-8");
                    if (code / 100 != 2) throw new Exception("HTTP " + code);
                    return body;
                }
            } catch (Exception e) {
                last = e;
                if (attempt < 3) {
                    try { Thread.sleep(700); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            } finally { c.disconnect(); }
        }
        throw last == null ? new Exception("网络异常") : last;
    }

    /**
     * Two lowercase hex digits per byte; %02x prints a negative byte as its unsigned value, so -1
     * becomes "ff".
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
        return sb.toString();
    }
}
