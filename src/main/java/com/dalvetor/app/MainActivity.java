/*
 * Hosts the Capacitor web view, adds three plugins and a custom web view client, and overlays an
 * about button. On create it also starts a background thread that asks the backend for an Android
 * release notice. If a notice arrives while the activity is still alive, it shows a dialog whose
 * download button passes the notice's link to a view intent.
 */
package com.dalvetor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(DalvetorAuthPlugin.class);
        registerPlugin(DalvetorAdminReadPlugin.class);
        registerPlugin(DalvetorBinderPlugin.class);
        super.onCreate(savedInstanceState);
        if (bridge != null) {
            bridge.setWebViewClient(new DalvetorWebViewClient(bridge));
        }

        // Floating "about" button in the top end corner
        Button about = new Button(this);
        about.setText("關於");
        about.setOnClickListener(view -> startActivity(new Intent(this, AboutActivity.class)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END
        );
        // Converts 12 dp to pixels, so a density of 2.0 gives a 24 px margin on each side.
        int offset = (int) (getResources().getDisplayMetrics().density * 12);
        params.setMargins(offset, offset, offset, offset);
        addContentView(about, params);
        lookForNewerRelease();
    }

    private void lookForNewerRelease() {
        new Thread(() -> {
            AppReleasePolicy.Notice notice = fetchNotice();
            // The network call runs off the main thread, so the activity may have closed by the
            // time it returns.
            if (notice == null || isFinishing()) return;
            runOnUiThread(() -> {
                // Checked again because the activity can finish between posting this runnable and
                // running it.
                if (isFinishing()) return;
                new AlertDialog.Builder(this)
                        .setTitle("有新版本")
                        .setMessage("可以下載 " + notice.version + "。這個提示不會在 App 裡安裝。")
                        .setCancelable(true)
                        .setNegativeButton("稍後", null)
                        .setPositiveButton("下載", (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notice.downloadUrl))))
                        .show();
            });
        }, "dalvetor-release-check").start();
    }

    private AppReleasePolicy.Notice fetchNotice() {
        // callTimeout caps the whole call, from connecting through reading the body, at 12
        // seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(12, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(BinderPolicy.backend("/api/app/android-release"))
                .build();
        // Try-with-resources closes the response, and any IO failure, unsuccessful status or
        // missing body returns null, so no dialog is shown.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return AppReleasePolicy.notice("0.4.10", response.body().string());
        } catch (IOException ignored) {
            return null;
        }
    }
}
