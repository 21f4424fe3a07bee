/*
 * Runs a minimal HTTP upload server that receives an APK and passes it to an Installer. start
 * binds the first free port from a run of up to 20 and starts a daemon accept thread, which gives
 * each connection its own daemon thread running handle. handle parses the request head and routes
 * by the "/"+token path prefix, either to the HTML page or to handleUpload. handleUpload streams
 * exactly Content-Length bytes into a fixed incoming.apk in workDir, checks the ZIP signature and
 * installs, all under installLock, and replies with JSON {ok,msg}. stop and the accept thread share
 * running and server; closing the socket unblocks accept so the loop can end.
 */
package com.aldafen.carhelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 极小的 HTTP 服务：手机浏览器打开带令牌的地址，上传 APK，交给 Installer 安装。
 *
 * 只认「/{token}」路径；错路径就 404，没有令牌就 403。
 * 单线程接受连接，每个请求各开一条处理线程。
 */
public final class PushServer {

    /**
     * handleUpload turns both a thrown exception and a null return into a failed Result, so an
     * implementation may do either; the msg is shown as-is in the browser.
     */
    public interface Installer { Result install(File apk); }

    /** ok 成功=true；msg 给网页端用户看的人话 */
    public static final class Result {
        public final boolean ok; public final String msg;
        public Result(boolean ok, String msg) { this.ok = ok; this.msg = msg; }
    }

    public interface Listener {
        /**
         * Called from connection threads, not the thread that built the server; log skips a null
         * listener and swallows anything onLog throws.
         */
        void onLog(String line);   // 状态行回调（收到文件/安装输出等）
    }

    /**
     * 300 MiB, i.e. 314,572,800 bytes; a Content-Length above this or not positive is rejected
     * with 400 before any body byte is read.
     */
    private static final int MAX_UPLOAD_BYTES = 300 * 1024 * 1024;

    /**
     * Only paths starting with "/"+token reach the page or the upload handler.
     */
    private final String token;
    /**
     * Holds the single incoming.apk used by every upload.
     */
    private final File workDir;
    private final Listener listener;
    /** 安装回调，收到的 APK 交给它安装 */
    private final Installer installer;
    /**
     * Makes uploads run one at a time, from writing incoming.apk to the reply; a second upload waits
     * in handleUpload before its body is read.
     */
    private final Object installLock = new Object();
    /**
     * volatile so the accept thread sees the false written by stop.
     */
    private volatile boolean running;
    private ServerSocket server;
    private Thread acceptThread;

    public PushServer(String token, File workDir, Listener listener, Installer installer) {
        this.token = token; this.workDir = workDir; this.listener = listener; this.installer = installer;
    }

    /** 从 port 起依次试 20 个端口，返回实际监听的端口 */
    public int start(int port) throws IOException {
        int p = port;
        IOException last = null;
        // Example: start(8080) with 8080 and 8081 taken binds 8082 and returns 8082; each failed
        // try closes its socket before the next port.
        for (int i = 0; i < 20; i++, p++) {
            try {
                server = new ServerSocket();
                server.setReuseAddress(true);
                // Binds the wildcard address, so all interfaces listen, with a backlog of 4
                // pending connections.
                server.bind(new InetSocketAddress(p), 4);
                // Set before the thread starts so acceptLoop does not see false and exit at once.
                running = true;
                acceptThread = new Thread(new Runnable() {
                    @Override public void run() { acceptLoop(); }
                }, "lynk-push-accept");
                acceptThread.setDaemon(true);
                acceptThread.start();
                return p;
            } catch (IOException e) {
                last = e;
                closeQuietly(server); server = null;
            }
        }
        // After 20 failures the exception from the last tried port is rethrown.
        throw last != null ? last : new IOException("no port");
    }

    public void stop() {
        // Clearing running before the close matters: the accept that fails because of the close
        // then sees false and returns instead of retrying.
        running = false;
        closeQuietly(server); server = null;
    }

    private void acceptLoop() {
        while (running) {
            // Read into a local because stop may null the field at any moment.
            final ServerSocket s = server;
            if (s == null) return;
            final Socket sock;
            try {
                sock = s.accept();
            } catch (IOException ignored) {
                if (!running) return;
                // While still running, an accept error is treated as transient and the loop
                // retries.
                continue;
            }
            Thread t = new Thread(new Runnable() { @Override public void run() { handle(sock); } }, "lynk-push-conn");
            t.setDaemon(true);
            // 一条连接一条线程——上传要完整读完文件
            t.start();
        }
    }

    private void handle(Socket sock) {
        try {
            // 120 s per read; a stalled upload makes the read throw, copyExactly returns false,
            // and the client gets the 400 "partial upload" reply.
            sock.setSoTimeout(120_000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            // 读请求头到 \r\n\r\n
            String head = readHead(in);
            // null means the peer closed before sending any byte; the finally block still closes
            // the socket.
            if (head == null) { return; }
            String[] lines = head.split("\r\n");
            // Example: "POST /abc/upload?name=a.apk HTTP/1.1" gives method "POST" and path
            // "/abc/upload?name=a.apk".
            String[] rl = lines[0].split(" ");
            if (rl.length < 2) { send(out, 400, "text/plain; charset=utf-8", "bad request".getBytes("UTF-8")); return; }
            String method = rl[0], path = rl[1];
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                // Names are lowercased so the later "content-length" lookup ignores case; a
                // repeated header keeps its last value.
                if (c > 0) headers.put(lines[i].substring(0, c).trim().toLowerCase(), lines[i].substring(c + 1).trim());
            }
            // query
            String query = "", p = path;
            int q = path.indexOf('?');
            if (q >= 0) { p = path.substring(0, q); query = path.substring(q + 1); }

            String prefix = "/" + token;
            if (!p.equals("/") && !p.equals("")) {
                if (p.startsWith(prefix)) {
                    // Example with token "abc": "/abc" and "/abc/" get the page, "/abc/upload" the
                    // upload, and "/abcd" leaves rest "d" and gets 404.
                    String rest = p.substring(prefix.length());
                    if (rest.equals("/") || rest.isEmpty()) {
                        if (!"GET".equals(method)) { sendText(out, 405, "method not allowed"); return; }
                        send(out, 200, "text/html; charset=utf-8", page().getBytes("UTF-8"));
                        return;
                    }
                    if (!rest.equals("/upload")) {
                        // favicon requests get an empty 204 instead of the 404 every other unknown
                        // path gets.
                        if (rest.equals("/favicon.ico")) { send(out, 204, "text/plain", new byte[0]); return; }
                        sendText(out, 404, "not found"); return;
                    }
                    if (!"POST".equals(method)) { sendText(out, 405, "method not allowed"); return; }
                    handleUpload(in, out, headers, query);
                    return;
                }
                sendText(out, 404, "not found"); return;
            }
            // Reached only for "/" or an empty path, so a visitor without the token gets a hint
            // instead of a bare error.
            sendText(out, 403, "请扫码：地址里缺少令牌。请看车机屏幕上的二维码。");
        } catch (Throwable t) {
            log("请求处理异常：" + t);
            // The 500 reply may itself fail if part of a response was already written; that is
            // ignored, and finally closes the socket in every case.
            try { sendText(sock.getOutputStream(), 500, "server error"); } catch (Throwable ignored) {}
        } finally { closeQuietly(sock); }
    }

    private void handleUpload(InputStream in, OutputStream out, Map<String, String> headers, String query) throws IOException {
        long len = -1;
        String cl = headers.get("content-length");
        // A missing or unparsable header leaves len at -1, so it falls into the 400 branch and the
        // message shows -1; bodies sent without Content-Length are always refused.
        try { len = Long.parseLong(cl == null ? "-1" : cl.trim()); } catch (NumberFormatException ignored) {}
        if (len <= 0 || len > MAX_UPLOAD_BYTES) {
            sendJson(out, 400, false, "文件大小不对（" + len + " 字节，上限 300 MB）");
            return;
        }
        String name = queryParam(query, "name");
        if (name == null || name.trim().isEmpty()) name = "push.apk";
        // 文件名只是给日志看的——实际落盘用固定路径
        name = new File(name).getName();

        // 共用一个临时文件：从写盘到回复整段持锁，两个上传不会互相覆盖
        synchronized (installLock) {
            File dest = new File(workDir, "incoming.apk");
            // A file left by an earlier failed install is removed here; if that delete fails, nothing
            // is overwritten and the client gets 500.
            if (dest.exists() && !dest.delete()) {
                sendJson(out, 500, false, "车机上旧的临时文件删不掉");
                return;
            }
            // Any short or failed copy removes the partial file before replying.
            if (!copyExactly(in, dest, len)) {
                dest.delete();
                sendJson(out, 400, false, "上传中断，只收到一部分");
                return;
            }
            // Only the first four bytes are checked; a full APK check is left to the installer.
            if (!looksLikeZip(dest)) {
                dest.delete();
                sendJson(out, 400, false, "这不是 APK（文件头不是 ZIP）");
                return;
            }
            log("收到 " + name + "（" + human(dest.length()) + "），开始安装…");

            Result r;
            try { r = installer.install(dest); }
            catch (Throwable e) { r = new Result(false, "安装异常：" + e); }
            if (r == null) r = new Result(false, "安装器没有返回结果");
            log(r.msg);
            // The file is kept when the install fails and removed at the next upload.
            if (r.ok) dest.delete();
            // 200 for a successful install, 500 for any install failure, each with the installer's
            // message.
            sendJson(out, r.ok ? 200 : 500, r.ok, r.msg);
        }
    }

    private static boolean copyExactly(InputStream in, File dest, long len) {
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(dest);
            byte[] buf = new byte[65536];
            long left = len;
            while (left > 0) {
                // The min caps each read so no byte past the declared body is consumed; the cast
                // is safe because the value is at most 65536.
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                // End of stream before len bytes means the upload was cut short.
                if (n < 0) return false;
                fo.write(buf, 0, n);
                left -= n;
            }
            fo.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (fo != null) try { fo.close(); } catch (Throwable ignored) {}
        }
    }

    private static boolean looksLikeZip(File f) {
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] b = new byte[4];
            int n = 0;
            // read may return fewer than 4 bytes, so it loops until all 4 are in or the file ends.
            while (n < 4) {
                int r = in.read(b, n, 4 - n);
                if (r < 0) return false;
                n += r;
            }
            // PK\x03\x04 本地文件头，PK\x05\x06 空包，也放行
            return b[0] == 0x50 && b[1] == 0x4B
                    && ((b[2] == 0x03 && b[3] == 0x04) || (b[2] == 0x05 && b[3] == 0x06));
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** 读到 \r\n\r\n 为止；上限 16 KB，不然喂的是垃圾 */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(2048);
        int state = 0;
        // Reading stops at 16384 bytes even without a terminator, and the truncated text is
        // returned as the head.
        while (bo.size() < 16384) {
            int b = in.read();
            // At end of stream, bytes already read are returned without the terminator; ISO-8859-1
            // maps each byte to one char, so decoding cannot fail.
            if (b < 0) { return bo.size() == 0 ? null : bo.toString("ISO-8859-1"); }
            bo.write(b);
            // 状态机找 \r\n\r\n
            if (b == "\r\n\r\n".charAt(state)) {
                state++;
                if (state == "\r\n\r\n".length()) {
                    String s = bo.toString("ISO-8859-1");
                    // Drops the 4 terminator chars so split sees only the request line and
                    // headers.
                    return s.substring(0, s.length() - 4);
                }
            } else if (b == '\r') {
                state = 1;
            } else state = 0;
        }
        return bo.toString("ISO-8859-1");
    }

    private static String queryParam(String query, String key) {
        if (query == null || query.isEmpty()) return null;
        // The first matching key wins; a key without '=' yields the empty string.
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            String k = i >= 0 ? kv.substring(0, i) : kv;
            if (!k.equals(key)) continue;
            String v = i >= 0 ? kv.substring(i + 1) : "";
            // URLDecoder turns '+' into a space; a malformed % escape throws, and the raw value is
            // returned instead.
            try { return URLDecoder.decode(v, "UTF-8"); }
            catch (Throwable e) { return v; }
        }
        return null;
    }

    private static void sendText(OutputStream out, int code, String msg) throws IOException {
        send(out, code, "text/plain; charset=utf-8", msg.getBytes("UTF-8"));
    }

    private static void sendJson(OutputStream out, int code, boolean ok, String msg) throws IOException {
        // ok prints as true or false; msg is escaped so quotes and control chars cannot break the
        // JSON.
        String s = "{\"ok\":" + ok + ",\"msg\":\"" + jsonEscape(msg) + "\"}";
        send(out, code, "application/json; charset=utf-8", s.getBytes("UTF-8"));
    }

    /**
     * Every response carries an exact Content-Length and Connection: close, matching handle
     * closing the socket after one request.
     */
    private static void send(OutputStream out, int code, String contentType, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(codeText(code)).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Cache-Control: no-store\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private static String codeText(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 500: return "Internal Server Error";
            // Codes not listed get the generic reason "Status"; clients go by the number.
            default:  return "Status";
        }
    }

    private static String jsonEscape(String s) {
        // A null message becomes an empty JSON string.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String human(long b) {
        // Example: 5,452,595 bytes gives "5.2 MB" and 2048 gives "2 KB"; under 1024 the raw count
        // is shown.
        if (b >= 1024 * 1024) return String.format("%.1f MB", b / 1024.0 / 1024.0);
        if (b >= 1024) return String.format("%.0f KB", b / 1024.0);
        return b + " B";
    }

    private void log(String s) { if (listener != null) { try { listener.onLog(s); } catch (Throwable ignored) {} } }

    /**
     * Both overloads ignore null and swallow close errors so cleanup never throws.
     */
    private static void closeQuietly(ServerSocket s) { if (s != null) try { s.close(); } catch (Throwable ignored) {} }
    private static void closeQuietly(Socket s) { if (s != null) try { s.close(); } catch (Throwable ignored) {} }

    /**
     * The page's script POSTs the chosen file raw as application/octet-stream, so the browser
     * supplies the Content-Length that handleUpload needs. It forces a trailing slash on the path
     * so "/abc" and "/abc/" both post to "/abc/upload?name=…", then shows msg from the JSON reply
     * or, if the reply is not JSON, the HTTP status.
     */
    private String page() {
        return "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<title>推送安装 · 领克06车机</title>"
            + "<style>"
            + "body{margin:0;font-family:-apple-system,'PingFang SC','Noto Sans SC',sans-serif;background:#f2f4f7;color:#1a1a1a;-webkit-text-size-adjust:100%}"
            + ".wrap{max-width:640px;margin:0 auto;padding:28px 18px 56px}"
            + "h1{font-size:26px;margin:0 0 8px}"
            + "p.sub{color:#666;font-size:15px;line-height:1.65;margin:0 0 20px}"
            + ".card{background:#fff;border-radius:16px;padding:18px;box-shadow:0 2px 12px rgba(0,0,0,.07)}"
            + "input[type=file]{display:block;width:100%;box-sizing:border-box;font-size:15px;padding:12px;border:1px dashed #c2c8d0;border-radius:12px;background:#fafbfc}"
            + "button{margin-top:16px;width:100%;font-size:19px;padding:15px;border:0;border-radius:12px;background:#1677ff;color:#fff;font-weight:600}"
            + "button:disabled{background:#a9c4f2}"
            + "#pct{width:100%;height:10px;margin-top:14px;display:none}"
            + "#st{margin-top:16px;font-size:15px;white-space:pre-wrap;line-height:1.6;min-height:24px}"
            + "p.tip{color:#8a8f98;font-size:13px;line-height:1.6;margin-top:18px}"
            + "</style></head><body><div class=\"wrap\">"
            + "<h1>📲 推送 APK 到车机</h1>"
            + "<p class=\"sub\">选手机里的 APK → 上传 → 车机用 root 静默安装。<br>普通 App 都可以。</p>"
            + "<div class=\"card\">"
            + "<input id=\"f\" type=\"file\">"
            + "<button id=\"b\">上传并安装</button>"
            + "<progress id=\"pct\" max=\"100\" value=\"0\"></progress>"
            + "<div id=\"st\"></div>"
            + "</div>"
            + "<p class=\"tip\">只在同一局域网 / 这台车机的热点下有效；关掉车机上的页面，二维码就失效。<br>"
            + "如果点「选择文件」没反应：换手机自带浏览器（Chrome / 夸克 / Safari）打开这个地址；"
            + "文件选择器里找不到 .apk 时，切到「下载 / 文件 / 最近」再看。</p>"
            + "</div><script>"
            + "(function(){"
            + "var f=document.getElementById('f'),b=document.getElementById('b'),st=document.getElementById('st'),pc=document.getElementById('pct');"
            + "function say(t){st.textContent=t}"
            + "f.onchange=function(){var file=f.files&&f.files[0];if(!file){say('');return}"
            + "var kb=file.size>=1048576?(file.size/1048576).toFixed(1)+' MB':Math.round(file.size/1024)+' KB';"
            + "say('已选：'+file.name+'（'+kb+'）'+(/\\.apk$/i.test(file.name)?'':'\\n注意：文件名不是 .apk，仍可上传，车机会校验'));};"
            + "b.onclick=function(){if(!f.files||!f.files[0]){say('先选一个 APK 文件');return}"
            + "var file=f.files[0];var url=location.pathname.replace(/\\/?$/,'/')+'upload?name='+encodeURIComponent(file.name);"
            + "var x=new XMLHttpRequest();x.open('POST',url);"
            + "x.setRequestHeader('Content-Type','application/octet-stream');"
            + "x.upload.onprogress=function(e){if(e.lengthComputable){pc.style.display='block';pc.value=Math.round(e.loaded*100/e.total)}};"
            + "x.onload=function(){pc.style.display='none';var r=null;"
            + "try{r=JSON.parse(x.responseText)}catch(e){}"
            + "if(r){say((r.ok?'✅ ':'❌ ')+r.msg)}else{say('返回异常（HTTP '+x.status+'）：'+(x.responseText||'').slice(0,300))}};"
            + "x.onerror=function(){pc.style.display='none';say('网络错误：手机和车机要在同一个局域网。')};"
            + "x.onloadend=function(){b.disabled=false};b.disabled=true;say('上传中…');x.send(file)};"
            + "})();"
            + "</script></body></html>";
    }
}
