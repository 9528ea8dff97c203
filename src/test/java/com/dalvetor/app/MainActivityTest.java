/*
 * Checks MainActivity under Robolectric through Host, which starts the backend, launches the app
 * and loads its page. Tests cover the registered plugins, the local page and its client, and the
 * placement and target of the about button. The rest cover whether a release offered by the
 * backend shows a dialog that closes or opens the download. Host's @After signs out and closes the
 * controller after each test.
 */
package com.dalvetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends Host {

    @Test
    public void startsWithPluginsLocalPageClientAndAboutButtonTopEnd() throws Exception {
        start(null, null);
        assertNotNull(bridge.getPlugin("DalvetorAuth"));
        assertNotNull(bridge.getPlugin("DalvetorAdminRead"));
        assertNotNull(bridge.getPlugin("DalvetorBinder"));
        assertEquals("https://localhost", webView.getUrl());
        assertTrue(bridge.getWebViewClient() instanceof DalvetorWebViewClient);
        View about = shown(activity.getWindow().getDecorView(), "關於");
        // The cast requires the button to sit in a FrameLayout.
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) about.getLayoutParams()).gravity);
    }

    @Test
    public void aboutButtonOpensAboutScreenWithItsTexts() throws Exception {
        start(null, null);
        shown(activity.getWindow().getDecorView(), "關於").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // Each string resource must appear as the exact text of some TextView in AboutActivity.
        for (int text : new int[] {R.string.about_title, R.string.about_version, R.string.about_pricing,
                R.string.about_paddle_steps, R.string.about_privacy, R.string.about_delete}) {
            shown(about.getWindow().getDecorView(), about.getString(text));
        }
    }

    @Test
    public void newerReleaseShowsDialogWhoseButtonsDownloadOrClose() throws Exception {
        // The dialog already exists when start returns, because launch joins the release-check
        // thread first.
        start("0.5.0", "https://downloads.example/dalvetor-0.5.0.apk");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog.getWindow().getDecorView();
        shown(window, "有新版本");
        shown(window, "可以下載 0.5.0。這個提示不會在 App 裡安裝。");
        shown(window, "稍後").performClick();
        idle();
        assertFalse(dialog.isShowing());

        // Closing and relaunching reuses the backend URL still in the system property, so the
        // check runs again and a new dialog appears.
        controller.close();
        launch();
        shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下載").performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://downloads.example/dalvetor-0.5.0.apk", intent.getDataString());
    }

    @Test
    public void noDialogForTheSameReleaseOrAnUnreachableBackend() throws Exception {
        start("0.4.10", "https://downloads.example/dalvetor-0.4.10.apk");
        // Robolectric clears the latest dialog between tests, so null means this launch showed
        // none.
        assertNull(ShadowDialog.getLatestDialog());
        controller.close();

        // Binding port 0 picks a free loopback port, and leaving the try closes the socket, so the
        // URL points at a port where connections are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("dalvetor.backend", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort());
        }
        // launch rather than start, so the unreachable URL above is used instead of a new server.
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
