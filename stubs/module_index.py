#!/usr/bin/env python3
"""模块服务器的替身：提供 /modules/index.json、各模块清单和安装包。

安装包在启动时现做：APK 用 aapt 打（只有清单），zip 用 zipfile 打；清单里的 sha256、sizeBytes 按做出的文件算。
用法：python3 stubs/module_index.py [--port 8765]；应用里用 -Dcarhelper.host=http://127.0.0.1:8765 指过来。
"""
import argparse, hashlib, http.server, io, json, os, subprocess, sys, tempfile, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
work = tempfile.mkdtemp(prefix='module-index-')

def apk(pkg, code, name):
    d = tempfile.mkdtemp(dir=work)
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" '
                'android:versionCode="%d" android:versionName="%s"><application/></manifest>' % (pkg, code, name))
    out = os.path.join(d, 'app.apk')
    subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(d, 'AndroidManifest.xml'), '-I', FRAMEWORK, '-F', out], check=True)
    return open(out, 'rb').read()

def zipped(files):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        for n, data in files.items(): z.writestr(n, data)
    return buf.getvalue()

TOOL_SH = b'echo "installing tool"\necho "copying files"\npm install -r "$(pwd)/Tool.apk" || exit 1\necho "done"\n'
FAIL_SH = b'echo "installing broken tool"\npm install -r "$(pwd)/junk.apk" || exit 3\n'
EXTRAS = b'echo "car_extras started"\n'

# (id, name, status, tagline, package, handler, versionCode, versionName, minHelper, format, 文件内容或 None)
MODULES = [
    ('demo-apk', '示例应用', 'stable', '一个普通 APK 模块', 'com.aldafen.demo.app', '', 3, '1.3', 0, 'apk',
     lambda: apk('com.aldafen.demo.app', 3, '1.3')),
    ('demo-zip', '示例工具', 'preview', '一个带 install.sh 的 zip 模块', 'com.aldafen.demo.tool', '', 5, '0.5', 0, 'zip',
     lambda: zipped({'install.sh': TOOL_SH, 'Tool.apk': apk('com.aldafen.demo.tool', 5, '0.5')})),
    ('talk', '语音助手', 'in-progress', '语音模块', 'com.aldafen.demo.talk', 'talk', 2, '0.2', 0, 'zip',
     lambda: zipped({'Talk.apk': apk('com.aldafen.demo.talk', 2, '0.2'), 'car_extras.sh': EXTRAS})),
    ('broken', '坏清单', 'planned', '清单读不到', '', '', 0, '', 0, '', None),
    ('soon', '即将上架', 'deprecated', '没有 latest', '', '', 0, '', 0, '', None),
    ('future', '新版才能装', 'beta', '要求更新的车机助手', 'com.aldafen.demo.future', '', 1, '1.0', 999, 'apk',
     lambda: apk('com.aldafen.demo.future', 1, '1.0')),
    ('badsha', '校验不对', 'stable', 'sha256 和文件对不上', 'com.aldafen.demo.badsha', '', 1, '1.0', 0, 'apk',
     lambda: apk('com.aldafen.demo.badsha', 1, '1.0')),
    ('noscript', '没有脚本', 'preview', 'zip 里没有 install.sh', 'com.aldafen.demo.noscript', '', 1, '1.0', 0, 'zip',
     lambda: zipped({'readme.txt': b'no script\n'})),
    ('failzip', '脚本失败', 'preview', 'install.sh 以非零退出', 'com.aldafen.demo.fail', '', 1, '1.0', 0, 'zip',
     lambda: zipped({'install.sh': FAIL_SH, 'junk.apk': b'not an apk\n'})),
]

files, manifests, index = {}, {}, []
for (mid, name, status, tagline, pkg, handler, code, vname, min_helper, fmt, make) in MODULES:
    entry = {'id': mid, 'name': name, 'english': mid, 'status': status, 'tagline': tagline}
    path = '/manifests/%s.json' % mid if mid == 'talk' else '/modules/%s.json' % mid
    if mid == 'talk': entry['manifest'] = path
    index.append(entry)
    if mid == 'broken': continue   # 清单 404
    m = {'name': name, 'status': status, 'tagline': tagline, 'description': tagline, 'package': pkg, 'handler': handler}
    if make:
        data = make()
        fname = '%s-%d.%s' % (mid, code, fmt)
        files['/modules/%s/%s' % (mid, fname)] = data
        sha = hashlib.sha256(data).hexdigest()
        if mid == 'badsha': sha = hashlib.sha256(data + b'x').hexdigest()
        m['latest'] = {'versionName': vname, 'versionCode': code, 'minHelperVersionCode': min_helper, 'notes': '测试版本',
                       'artifact': {'file': fname, 'format': fmt, 'sha256': sha, 'sizeBytes': len(data)}}
    manifests[path] = json.dumps(m, ensure_ascii=False).encode()
manifests['/modules/index.json'] = json.dumps({'modules': index}, ensure_ascii=False).encode()

class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split('?')[0]
        body = manifests.get(path) or files.get(path)
        if body is None: self.send_error(404); return
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8' if path in manifests else 'application/octet-stream')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)
    def log_message(self, fmt, *args): sys.stderr.write('module-index: ' + fmt % args + '\n')

if __name__ == '__main__':
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=8765)
    port = ap.parse_args().port
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('module index on http://127.0.0.1:%d' % server.server_port, flush=True)
    server.serve_forever()
