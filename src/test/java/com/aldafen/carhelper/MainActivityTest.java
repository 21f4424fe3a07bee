package com.aldafen.carhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.PackageManager.class})
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        Host.startIndex();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stop() { controller.destroy(); }

    private static ImageView image(View v) {
        if (v instanceof ImageView) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { ImageView r = image(((ViewGroup) v).getChildAt(i)); if (r != null) return r; }
        return null;
    }

    @Test public void startShowsModulesAndPushAddress() throws Exception {
        View root = activity.findViewById(android.R.id.content);
        assertTrue(Host.idleUntil(() -> Host.screen(root).contains("共 9 个模块"), 30_000));
        String screen = Host.screen(root);
        for (String row : new String[] {"示例应用", "语音助手", "模块信息读取失败", "还没上架", "安装 脚本失败"}) assertTrue(row, screen.contains(row));
        assertTrue(activity.pushUrl, activity.pushUrl.matches("http://\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+/[0-9a-f]{16}"));
        assertTrue(screen.contains(activity.pushUrl));
        assertNotNull(image(root).getDrawable());
    }

    private int code;

    private String request(String method, String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) { c.setDoOutput(true); try (OutputStream os = c.getOutputStream()) { os.write(body); } }
        code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test public void pushInstallsApkAndAnswersErrors() throws Exception {
        String url = activity.pushUrl.replaceFirst("//[^:]+:", "//127.0.0.1:");
        File dir = Files.createTempDirectory("push").toFile();
        Files.deleteIfExists(Host.PACKAGES);
        assertTrue(request("GET", url, null).contains("推送 APK 到车机"));
        String ok = request("POST", url + "/upload?name=push.apk", Files.readAllBytes(Host.apk(dir, "com.example.push", 2, "2.0").toPath()));
        assertEquals(200, code);
        assertTrue(ok, ok.startsWith("{\"ok\":true"));
        assertTrue(Files.readString(Host.PACKAGES).contains("com.example.push 2 2.0"));

        String base = url.substring(0, url.lastIndexOf('/'));
        request("GET", base + "/", null); assertEquals(403, code);
        request("GET", base + "/wrong", null); assertEquals(404, code);
        request("POST", url + "/upload", "hello".getBytes()); assertEquals(400, code);
        try (Socket s = new Socket("127.0.0.1", new URL(url).getPort())) {
            s.getOutputStream().write(("POST " + new URL(url).getPath() + "/upload HTTP/1.1\r\nContent-Length: 400000000\r\n\r\n").getBytes());
            assertTrue(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 400"));
        }
        String refused = request("POST", url + "/upload", Files.readAllBytes(Host.apk(dir, "com.example.push", 1, "1.0").toPath()));
        assertEquals(500, code);
        assertTrue(refused, refused.contains("INSTALL_FAILED_VERSION_DOWNGRADE"));
    }

    @Test public void overlappingPushesEachInstallTheirOwnFile() throws Exception {
        PushServer server = new PushServer("t", Files.createTempDirectory("push").toFile(), null, apk -> {
            try { Thread.sleep(500); return new PushServer.Result(true, new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).substring(4)); }
            catch (Exception e) { return new PushServer.Result(false, e.toString()); }
        });
        String url = "http://127.0.0.1:" + server.start(18866) + "/t/upload";
        String[] first = new String[1];
        Thread other = new Thread(() -> { try { first[0] = request("POST", url, "PK\3\4first".getBytes()); } catch (Exception e) { first[0] = e.toString(); } });
        other.start();
        Thread.sleep(100);
        String second = request("POST", url, "PK\3\4second".getBytes());
        other.join();
        server.stop();
        assertTrue(first[0], first[0].contains("\"ok\":true") && first[0].contains("first"));
        assertTrue(second, second.contains("\"ok\":true") && second.contains("second"));
    }
}
