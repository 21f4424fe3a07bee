package com.aldafen.carhelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleCompatTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void refusesOnlyDowngrade() {
        ModuleManager.Module m = new ModuleManager.Module();
        m.pkg = "com.example.talk"; m.latest = new ModuleManager.Latest(); m.latest.versionCode = 5;
        assertNull(ModuleCompat.reason(ctx, m));   // 没装
        PackageInfo info = new PackageInfo(); info.packageName = m.pkg; info.versionCode = 5;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        assertNull(ModuleCompat.reason(ctx, m));   // 同版本
        m.latest.versionCode = 6;
        assertNull(ModuleCompat.reason(ctx, m));   // 升级
        m.latest.versionCode = 4;
        assertNotNull(ModuleCompat.reason(ctx, m));
        assertNotNull(ModuleManager.install(ctx, m, null));
    }
}
