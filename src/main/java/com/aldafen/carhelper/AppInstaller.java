package com.aldafen.carhelper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** 像普通应用那样经 PackageInstaller 会话装自己手里的 APK。 */
final class AppInstaller {
    private AppInstaller() {}
    static final String ACTION_STATUS = "com.aldafen.carhelper.INSTALL_STATUS";
    /** 等系统给最终结果的上限（含用户在确认页上点的时间）。 */
    static final long WAIT_MS = 180_000;

    /** 返回给用户看的结果；成功的提示含“成功”。 */
    static String install(Context ctx, File apk, ModuleManager.Log log) {
        BlockingQueue<Intent> results = new LinkedBlockingQueue<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { results.offer(i); }
        };
        // 结果在自己的线程上收，调用方阻塞等待也收得到
        HandlerThread thread = new HandlerThread("app-installer");
        thread.start();
        ctx.registerReceiver(receiver, new IntentFilter(ACTION_STATUS), null, new Handler(thread.getLooper()), Context.RECEIVER_NOT_EXPORTED);
        try {
            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(apk.length());
            int id = pi.createSession(params);
            if (log != null) log.onLog("写入安装包…");
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream os = s.openWrite("base.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                    s.fsync(os);
                }
                Intent status = new Intent(ACTION_STATUS).setPackage(ctx.getPackageName());
                PendingIntent pending = PendingIntent.getBroadcast(ctx, id, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                if (log != null) log.onLog("提交安装…");
                s.commit(pending.getIntentSender());
            }
            long end = System.currentTimeMillis() + WAIT_MS;
            while (true) {
                long left = end - System.currentTimeMillis();
                Intent r = left > 0 ? results.poll(left, TimeUnit.MILLISECONDS) : null;
                if (r == null) return "安装超时：没有等到系统的安装结果。";
                int code = r.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                String msg = r.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // 系统要用户确认：打开它给的确认页，接着等最终结果
                    Intent confirm = r.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(confirm); }
                    if (log != null) log.onLog("请在车机屏幕上确认安装…");
                    continue;
                }
                if (code == PackageInstaller.STATUS_SUCCESS) return "安装成功。";
                return "安装失败：" + (msg == null || msg.isEmpty() ? "状态 " + code : msg);
            }
        } catch (Exception e) {
            return "安装失败：" + (e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
            thread.quitSafely();
        }
    }
}
