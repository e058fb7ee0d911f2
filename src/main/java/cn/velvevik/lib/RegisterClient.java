/*
 * Sends account commands to a server in the background and hands each reply to a Handler as a
 * Message. The public methods only choose a command name and field pairs, and post does all the
 * work on a new thread. Set the handler before a reply can arrive; a reply that finds no handler
 * is dropped. md5Hex and encode prepare the password and info values that callers pass in.
 */
package cn.velvevik.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import cn.velvevik.main.MainApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Client of the account server. Each call posts a form (UTF-8, x-www-form-urlencoded) to
 * server + command on its own thread; the reply's first line is the Message.what code
 * (10001-10014), the optional second line goes into obj, and into arg1 when it is a number.
 * Any failure to reach the server is 10001.
 */
public class RegisterClient {
    public static final int loginType = 5;
    public static final int CMD_REQUEST = 1;

    private Handler handler;

    public RegisterClient() {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public static String md5Hex(String s) {
        try {
            // A null string is hashed as empty. The result is 32 lowercase hex digits, and any
            // exception yields "".
            byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String encode(String s) {
        // NO_WRAP keeps the Base64 text on one line, so it fits in a single form value. Null gives
        // "".
        return s == null ? "" : Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    public static String encodePassword(String pw) {
        return md5Hex(pw);
    }

    public void login(String email, String pw, String b64Info, String b64DeviceId, int type) {
        // pw is sent exactly as given; callers that want the hashed form run it through
        // encodePassword first.
        post(MainApp.registerServer, "login", "email", email, "pw", pw, "info", b64Info,
                "device", b64DeviceId, "type", String.valueOf(type));
    }

    /** Password change: old and new passwords as md5Hex. */
    public void startRegisterTask(String email, String oldMd5, String newMd5) {
        post(MainApp.registerServer, "password", "email", email, "old", oldMd5, "new", newMd5);
    }

    /** Lost password: asks the server to mail a PIN. */
    public void startActivateTask(String email) {
        post(MainApp.registerServer, "pin", "email", email);
    }

    /** Lost password: sets the new password (md5Hex) with the mailed PIN. */
    public void startQueryTask(String email, String pin, String newMd5) {
        post(MainApp.registerServer, "reset", "email", email, "pin", pin, "new", newMd5);
    }

    /** Periodic device report of a registered account. */
    public void startRequestTask(String serverUrl, String key, String b64Info, String b64Device, int cmd) {
        post(serverUrl, "report", "key", key, "info", b64Info, "device", b64Device,
                "cmd", String.valueOf(cmd));
    }

    private void post(final String server, final String command, final String... fields) {
        new Thread() {
            @Override
            public void run() {
                int what = 10001;
                String value = "";
                try {
                    StringBuilder body = new StringBuilder();
                    // Fields come as name, value pairs. i + 1 < length drops an unpaired trailing
                    // name, and only values are URL-encoded, so names must already be form-safe.
                    // Example: ("email", "a b") becomes "email=a+b".
                    for (int i = 0; i + 1 < fields.length; i += 2) {
                        if (body.length() > 0) body.append('&');
                        body.append(fields[i]).append('=').append(
                                URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
                    }
                    // command is appended to server without a separator, so server must already
                    // end with the path separator.
                    HttpURLConnection conn = (HttpURLConnection) new URL(server + command).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                    // A status other than 200 leaves what at 10001 and value empty. A first line
                    // that is not a number throws into the catch below, which also gives 10001.
                    if (conn.getResponseCode() == 200) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        String line = br.readLine();
                        if (line != null) what = Integer.parseInt(line.trim());
                        line = br.readLine();
                        if (line != null) value = line.trim();
                        br.close();
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    what = 10001;
                }
                // handler is read only here, after the network work, so a handler set while the
                // request runs still receives the reply.
                if (handler == null) return;
                Message msg = handler.obtainMessage(what, value);
                try {
                    // obtainMessage leaves arg1 at 0. It changes only when the second line parses
                    // as an int; "" or text keeps 0.
                    msg.arg1 = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
                // sendMessage queues the message on the handler's own thread, so reply handling
                // does not run on this worker thread.
                handler.sendMessage(msg);
            }
        }.start();
    }
}
