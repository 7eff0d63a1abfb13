/*
 * Runs one of four steps chosen by mode: a single heartbeat GET, or one link of a chain that goes
 * mode 1 to 2 to 3. Mode 1 posts a mode 2 task on the main looper after about five seconds, mode 2
 * hands a mode 3 task to a one-thread executor, and mode 3 calls ProfileInstaller.writeProfile.
 * Each link builds a fresh task with the same context, so the context is the only state passed
 * along. Nothing in the chain reports success or failure back.
 */
package app.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import app.crash.AsyncHandlers;

import ch.pelvivan.pelvivan_mobile.DxWidgetUpdater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import streams.IoUtils;
import strings.TextEncoding;

/**
 * Mode 0 sends a heartbeat request to the stats endpoint; modes 1 and up
 * schedule and run a profile write on a background thread.
 */

public final class HeartbeatTask implements Runnable
{
    /**
     * Values 0, 1 and 2 pick their own case; 3 and every other value reach the default branch.
     */
    public final int mode;
    public final Context context;

    public HeartbeatTask(Context context, int mode)
    {
        this.mode = mode;
        this.context = context;
    }

    /**
     * initializer is ignored; this always builds a mode 1 task.
     */
    public HeartbeatTask(ProfileInstallerInitializer initializer, Context context)
    {
        this(context, 1);
    }

    @Override
    public final void run() {
        switch(mode){
            case 0:
                HttpURLConnection connection = null;
                InputStream inputStream;
                try {
                    // The install id is looked up through these preferences, so the id sent is
                    // whatever that store holds for this install.
                    SharedPreferences prefs = context.getSharedPreferences("dx_widget_state", Context.MODE_PRIVATE);
                    String installId = DxWidgetUpdater.getInstallId(context, prefs);
                    // This first default survives only when getPackageInfo throws; a lookup that
                    // succeeds with a null versionName gives the second literal instead.
                    String version = "1.2.25";
                    try {
                        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        version = pi.versionName != null ? pi.versionName : "1.3.0";
                    } catch (Exception e) { /* keep fallback */ }
                    // id and version are URL-encoded, so a space or & in them stays inside its own
                    // query parameter.
                    // The endpoint is the stats.url setting.
                    String url = System.getProperty("stats.url", "https://stats.example/stats.php") + "?event=heartbeat&app=android-app&id=" +
                            URLEncoder.encode(installId, TextEncoding.UTF_8.name()) + "&version=" +
                            URLEncoder.encode(version, TextEncoding.UTF_8.name()) + "&arch=android-widget&os=android";

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.setRequestMethod("GET");

                    // Sends the request and waits for the response, each wait capped at 4000 ms; a
                    // timeout, a bad URL or an error status throws and ends in the catch below.
                    inputStream = connection.getInputStream();
                } catch (Exception e) {
                    // errors are ignored; an opened connection is released
                    if (connection != null) {
                        connection.disconnect();
                    }
                    return;
                }

                try {
                    // Sizes the buffer to at least 8192 bytes, for example available() 0 gives
                    // 8192 and 20000 gives 20000.
                    int bufferSize = inputStream.available();
                    bufferSize = Math.max(8192, bufferSize);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(bufferSize);
                    byte[] buffer = new byte[8192];

                    int len;
                    // Reads in 8192-byte chunks until read returns -1 at end of stream.
                    for(len = inputStream.read(buffer); len >= 0; len = inputStream.read(buffer)) {
                        bytes.write(buffer, 0, len);
                    }

                    bytes.toByteArray();
                } catch (Throwable t) {
                    // close the stream, then rethrow; exceptions end the task
                    try {
                        // Closes the stream with t attached, then rethrows; an Exception is caught
                        // so the connection is disconnected, but an Error is not caught here and
                        // leaves run.
                        IoUtils.closeFinally(inputStream, t);
                        throw t;
                    } catch (Exception e) {
                        connection.disconnect();
                        return;
                    }
                }

                // On the normal path the stream is closed before the connection is released, and a
                // failure in either is dropped.
                try {
                    inputStream.close();
                    connection.disconnect();
                } catch (Exception e) {
                    // errors are ignored
                }
                break;
            case 1:
                Handler handler;

                // From API 28 the handler comes from AsyncHandlers, so its messages are
                // asynchronous; older releases use a plain main-looper handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    handler = AsyncHandlers.createHandler(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }

                Random r = new Random();
                // nextInt(1000) gives 0 to 999, so the delay is 5000 to 5999 ms; a jitter of 437
                // posts after 5437 ms.
                int jitter = r.nextInt(1000);
                handler.postDelayed(new HeartbeatTask(context, 2), 5000 + jitter);
                break;
            case 2:
                // Zero core threads, at most one thread, zero keep-alive and an unbounded queue:
                // the executor starts one worker for the task, and that thread ends once the queue
                // is empty.
                Executor exec = new ThreadPoolExecutor(
                        0,
                        1,
                        0,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>());
                exec.execute(new HeartbeatTask(context, 3));
                break;
            // Reached for mode 3, which mode 2 creates, and for any unmatched mode.
            default: ProfileInstaller.writeProfile(context);
        }
    }
}
