package com.aldafen.carhelper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * 在 Robolectric 里把应用跑起来（mvn -B test 不跑它）：
 * mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dtap=示例应用 -Dminutes=5
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.PackageManager.class})
public class Launcher {
    @Test public void run() throws Exception {
        Host.startIndex();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        Host.idleUntil(() -> Host.screen(root).contains("个模块") || Host.screen(root).contains("失败"), 60_000);
        System.out.println("==== 屏幕 ====\n" + Host.screen(root));
        System.out.println("==== 推送地址：" + a.pushUrl);
        String tap = System.getProperty("tap", "");
        for (String t : tap.isEmpty() ? new String[0] : tap.split(",")) {
            TextView target = find(root, t);
            if (target == null) { System.out.println("==== 没找到：" + t); continue; }
            System.out.println("==== 点：" + target.getText());
            target.performClick();
            Host.idleUntil(target::isEnabled, 300_000);
            System.out.println("==== 屏幕 ====\n" + Host.screen(root));
        }
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(System.getProperty("minutes", "0")) * 60_000);
        String shown = Host.screen(root);
        System.out.println("==== 推送地址：" + a.pushUrl + "（开着，直到 " + new java.util.Date(end) + "）");
        while (System.currentTimeMillis() < end) {
            Host.idleUntil(() -> false, 500);
            String now = Host.screen(root);
            if (!now.equals(shown) && now.startsWith(shown)) System.out.print(now.substring(shown.length()));
            else if (!now.equals(shown)) System.out.println(now);
            shown = now;
        }
    }

    /** 显示 text 的控件；模块的安装按钮用模块名找（“安装 ”+名字）。 */
    private static TextView find(View v, String text) {
        if (v instanceof TextView) {
            CharSequence s = ((TextView) v).getText();
            return v.isClickable() && (s.toString().equals(text) || s.toString().equals("安装 " + text)) ? (TextView) v : null;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), text); if (t != null) return t; }
        return null;
    }
}
