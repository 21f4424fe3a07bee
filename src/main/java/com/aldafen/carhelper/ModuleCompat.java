package com.aldafen.carhelper;

import android.content.Context;

/** 装模块前的兼容检查：车机上已装的版本比要装的新，就不降级。 */
final class ModuleCompat {
    private ModuleCompat() {}

    /** 能继续装返回 null，否则返回给用户看的提示。 */
    static String reason(Context ctx, ModuleManager.Module m) {
        if (m.latest == null || m.latest.versionCode <= 0) return null;
        int installed = ModuleManager.installedVersionCode(ctx, m.pkg);
        if (installed > m.latest.versionCode) return "车机上已装的 " + m.name + " 版本更新，不能降级安装。";
        return null;
    }
}
