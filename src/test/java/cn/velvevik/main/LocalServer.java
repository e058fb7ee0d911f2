/*
 * Runs a local HTTP server process over a folder and points the app's download and registration
 * URLs at it.
 */
package cn.velvevik.main;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the stand-in server (stubs/server/server.py) on a free loopback port with a site folder,
 * points the app's settings DownUrl and RegUrl at it, and stops it on close.
 */
final class LocalServer implements AutoCloseable {
    private final Process process;

    LocalServer(File site) throws IOException {
        // With port 0 the server picks a free port and must print it as its first stdout line;
        // stderr goes to the test output.
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--root", site.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String base = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() + "/";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DownUrl", base).putString("RegUrl", base).commit();
        // Reloads settings so the new URLs take effect.
        MainApp.getInstance().loadSettings();
    }

    @Override
    public void close() {
        // Kills the process; use inside try-with-resources.
        process.destroy();
    }
}
