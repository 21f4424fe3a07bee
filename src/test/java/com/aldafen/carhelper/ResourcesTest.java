/*
 * Checks that R ids resolve, under Robolectric, to the packaged colours, drawables and app label,
 * so a mismatched R class fails here.
 */
package com.aldafen.carhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void rIdsMatchPackagedResources() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0xFF101418, ctx.getColor(R.color.bg));
        assertEquals(0xFF7F8A96, ctx.getColor(R.color.text_faint));
        assertNotNull(ctx.getDrawable(R.drawable.reward_qr));
        assertNotNull(ctx.getDrawable(R.mipmap.ic_launcher_fg));
        // Resolves the label through labelRes from the application info, not through a fixed
        // string id.
        assertEquals("06车机助手", ctx.getString(ctx.getApplicationInfo().labelRes));
    }
}
