/*
 * Runs RootShell as a plain JUnit test against the stub su and pm commands on PATH. It covers how
 * sh returns output and handles timeouts, and how installApk turns pm results into messages.
 */
package com.aldafen.carhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** 经 stubs/su、stubs/pm（surefire 把 stubs 放在 PATH 最前）。 */
public class RootShellTest {
    @Test public void shReturnsAllOutputAndTimesOut() {
        assertNotNull(RootShell.ensure());
        // stdout and stderr come back merged into one string, in the order they were written.
        assertEquals("out\nerr\n", RootShell.sh("echo out; echo err >&2", 10_000));
        long t = System.currentTimeMillis();
        // A timeout yields null, and the check below shows the call returns long before the 20 s
        // sleep ends.
        assertNull(RootShell.sh("sleep 20", 500));
        assertTrue(System.currentTimeMillis() - t < 5000);
    }

    @Test public void installApkReportsPmResult() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        String ok = RootShell.installApk(Host.apk(dir, "com.example.shell", 3, "0.3"));
        assertTrue(ok, ok.contains("成功"));
        File junk = new File(dir, "junk.apk");
        // Text content makes pm report a parse failure, whose Failure text is kept after the
        // prefix.
        Files.writeString(junk.toPath(), "not an apk");
        String bad = RootShell.installApk(junk);
        assertTrue(bad, bad.startsWith("安装失败：Failure [INSTALL_PARSE_FAILED_NOT_APK"));
    }
}
