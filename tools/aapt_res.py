#!/usr/bin/env python3
"""构建用：Debian 的 aapt 把资源打成 Robolectric 读的资源包，并让 id 与 R.java 一致。

aapt（第一代）总把类型 1 留给 attr，而 R.java 从 0x7f01 起就是 color。
所以先把 public.xml 的类型号各加一交给 aapt，再从 resources.arsc 里去掉空的 attr 类型，
其余类型号和包内引用（含二进制清单里的）各减一。
用法：aapt_res.py MANIFEST RES_DIR FRAMEWORK_APK OUT_APK
"""
import os, re, shutil, struct, subprocess, sys, tempfile, zipfile

manifest, res, framework, out = sys.argv[1:5]
work = tempfile.mkdtemp()
shutil.copytree(res, os.path.join(work, 'res'))
pub = os.path.join(work, 'res', 'values', 'public.xml')
text = open(pub, encoding='utf-8').read()
open(pub, 'w', encoding='utf-8').write(
    re.sub(r'id="0x7f([0-9a-fA-F]{2})', lambda m: 'id="0x7f%02x' % (int(m.group(1), 16) + 1), text))
tmp_apk = os.path.join(work, 'r.apk')
subprocess.run(['aapt', 'package', '-f', '-M', manifest, '-S', os.path.join(work, 'res'),
                '-I', framework, '-F', tmp_apk], check=True)

def shift(data):
    # 本包引用（0x7fTTEEEE）类型号减一
    return data - 0x10000 if data >> 24 == 0x7f and (data >> 16) & 0xff > 1 else data

def fix_value(b, at):
    # Res_value: size u16, res0 u8, dataType u8, data u32；引用、属性类才改
    if b[at + 3] in (1, 2, 7, 8): struct.pack_into('<I', b, at + 4, shift(struct.unpack_from('<I', b, at + 4)[0]))

def string_pool(strings):
    body = b''.join(struct.pack('<H', len(s)) + s.encode('utf-16-le') + b'\0\0' for s in strings)
    body += b'\0' * (-len(body) % 4)
    offs, o = [], 0
    for s in strings: offs.append(o); o += 4 + 2 * len(s)
    start = 28 + 4 * len(strings)
    return struct.pack('<HHIIIIII', 1, 28, start + len(body), len(strings), 0, 0, start, 0) + struct.pack('<%dI' % len(strings), *offs) + body

def read_pool(b, at):
    _, hs, size, count, _, flags, start, _ = struct.unpack_from('<HHIIIIII', b, at)
    out = []
    for i in range(count):
        p = at + start + struct.unpack_from('<I', b, at + hs + 4 * i)[0]
        if flags & 0x100:  # UTF-8：字符数、字节数各一个变长前缀
            p += 2 if b[p] & 0x80 else 1
            n = ((b[p] & 0x7f) << 8 | b[p + 1]) if b[p] & 0x80 else b[p]; p += 2 if b[p] & 0x80 else 1
            out.append(bytes(b[p:p + n]).decode('utf-8'))
        else:
            n = struct.unpack_from('<H', b, p)[0]
            out.append(bytes(b[p + 2:p + 2 + 2 * n]).decode('utf-16-le'))
    return out, size

def fix_package(b, at):
    _, hs, size = struct.unpack_from('<HHI', b, at)
    type_off, last_type, key_off = struct.unpack_from('<III', b, at + 12 + 256)
    types, _ = read_pool(b, at + type_off)
    if types[0] != 'attr': sys.exit('第一个类型不是 attr：' + types[0])
    key_size = struct.unpack_from('<I', b, at + key_off + 4)[0]
    chunks, p = [], at + key_off + key_size
    while p < at + size:
        ctype, chs, csize = struct.unpack_from('<HHI', b, p)
        c = bytearray(b[p:p + csize]); p += csize
        if ctype in (0x0201, 0x0202):
            if c[8] == 1: continue  # 空的 attr 类型
            c[8] -= 1
        if ctype == 0x0201:
            count, entries = struct.unpack_from('<II', c, 12)
            for i in range(count):
                o = struct.unpack_from('<I', c, chs + 4 * i)[0]
                if o == 0xffffffff: continue
                e = entries + o
                esize, eflags = struct.unpack_from('<HH', c, e)
                if not eflags & 1: fix_value(c, e + esize); continue
                parent, n = struct.unpack_from('<II', c, e + 8)
                struct.pack_into('<I', c, e + 8, shift(parent))
                for k in range(n):
                    m = e + esize + 12 * k
                    struct.pack_into('<I', c, m, shift(struct.unpack_from('<I', c, m)[0]))
                    fix_value(c, m + 4)
        chunks.append(bytes(c))
    tpool = string_pool(types[1:])
    keys = bytes(b[at + key_off:at + key_off + key_size])
    head = bytearray(b[at:at + hs])
    total = hs + len(tpool) + len(keys) + sum(map(len, chunks))
    struct.pack_into('<I', head, 4, total)
    struct.pack_into('<III', head, 12 + 256, hs, len(types) - 1, hs + len(tpool))
    return bytes(head) + tpool + keys + b''.join(chunks), size

def fix_xml(b):
    # 二进制清单里的属性值（图标、主题、标题）同样减一
    b, p = bytearray(b), struct.unpack_from('<H', b, 2)[0]
    while p < len(b):
        ctype, chs, csize = struct.unpack_from('<HHI', b, p)
        if ctype == 0x0102:
            start, size, count = struct.unpack_from('<HHH', b, p + 24)
            for i in range(count): fix_value(b, p + 16 + start + size * i + 12)
        p += csize
    return bytes(b)

with zipfile.ZipFile(tmp_apk) as z:
    items = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(out, 'w') as z:
    for info, data in items:
        if info.filename == 'resources.arsc':
            b = bytearray(data)
            hs = struct.unpack_from('<H', b, 2)[0]
            parts, p = [bytes(b[:hs])], hs
            while p < len(b):
                ctype, _, csize = struct.unpack_from('<HHI', b, p)
                if ctype == 0x0200: chunk, _ = fix_package(b, p)
                else: chunk = bytes(b[p:p + csize])
                parts.append(chunk); p += csize
            data = b''.join(parts)
            data = data[:4] + struct.pack('<I', len(data)) + data[8:]
            z.writestr(zipfile.ZipInfo('resources.arsc'), data, zipfile.ZIP_STORED)
        else:
            z.writestr(info, fix_xml(data) if info.filename == 'AndroidManifest.xml' else data)
shutil.rmtree(work)
