/*
 * Checks a server for a newer version and offers to download the update APK. checkUpdate starts an
 * UpdateThread that does the network work off the UI thread and then hands a Message to
 * UpdateHandler. The handler closes any progress dialog and shows either a toast or a confirmation
 * dialog. Confirming starts a DownloadService task, binding to the service first when no
 * connection exists yet. hasNewVersion reads and may rewrite the shared MainApp.downloadUrl and
 * MainApp.offline fields, which later URLs depend on.
 */
package cn.velvevik.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import cn.velvevik.bluedictpro.R;
import cn.velvevik.main.DownloadService;
import cn.velvevik.main.MainApp;

import java.util.Locale;

public class UpdateChecker {
    private ProgressDialog progressDialog = null;
    private Context context;
    private int versionCode;
    private boolean reportUpToDate;
    private DownloadService downloadService = null;

    private HttpFetcher textFetcher = null;
    /**
     * A Handler built with the no-argument constructor uses the constructing thread's looper, so
     * handleMessage runs there; that thread must be one that can show dialogs and toasts.
     */
    private UpdateHandler handler = new UpdateHandler();

    public UpdateChecker(Context context, int versionCode, ProgressDialog progressDialog, boolean reportUpToDate) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.versionCode = versionCode;
        this.reportUpToDate = reportUpToDate;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo()) != null && (connectivityManager.getActiveNetworkInfo().isConnected());
    }

    /**
     * When online and still on the default URL, a redirect file may replace downloadUrl, but only
     * if it starts with "http:". The version file is read next; an empty or missing answer from a
     * non-default URL reverts to the default and sets offline. Example: server text "57" with
     * versionCode 56 returns true, while "56" or non-numeric text returns false.
     */
    private boolean hasNewVersion() {
        if (this.textFetcher == null)
            this.textFetcher = new HttpFetcher();
        if (!MainApp.offline && MainApp.downloadUrl.equals(MainApp.defaultUrl)) {
            String updateUrl = "http://updates.example/app/url.txt";
            String redirectUrl = textFetcher.fetchText(updateUrl);
            if (redirectUrl != null && redirectUrl.startsWith("http:")) {
                MainApp.downloadUrl = redirectUrl;
            }
        }
        String versionUrl = MainApp.downloadUrl+ "dict_pro.txt";
        String latestVersion = this.textFetcher.fetchText(versionUrl);
        if ((latestVersion == null) || (latestVersion.length() <= 0)) {
            if (!MainApp.downloadUrl.equals(MainApp.defaultUrl)) {
                MainApp.downloadUrl = MainApp.defaultUrl;
                MainApp.offline = true;
            }
            return false;
        }
        try {
            return Integer.parseInt(latestVersion) > this.versionCode;
        } catch (Exception exception) {
        }

        return false;
    }


    /**
     * Language and country are lowercased and joined with no separator, so a zh_CN locale yields
     * lang=zhcn.
     */
    private String buildVersionUrl() {
        Locale locale = this.context.getResources().getConfiguration().locale;
        String language = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();
        String url = MainApp.downloadUrl+ "update_pro.txt/index.php?ver=" +
                this.versionCode + "&lang=" + language + country;
        return url;
    }

    private String fetchUpdateMessage() {
        if (this.textFetcher == null)
            this.textFetcher = new HttpFetcher();
        String url = buildVersionUrl();
        return this.textFetcher.fetchText(url);
    }

    /**
     * The thread copies reportUpToDate when it starts, so a later setProgress call does not change
     * a check already running.
     */
    public void checkUpdate() {
        UpdateThread thread = new UpdateThread();
        thread.setReportUpToDate(reportUpToDate);
        thread.start();
    }

    public void setProgress(ProgressDialog progressDialog, boolean reportUpToDate) {
        this.progressDialog = progressDialog;
        this.reportUpToDate = reportUpToDate;
    }

    /**
     * Yes first checks connectivity. With a service already bound the task starts at once;
     * otherwise binding is requested and onServiceConnected starts the same task.
     */
    public void showUpdateDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.dialog_update_title);
        builder.setIcon(R.drawable.icon);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!isNetworkAvailable(context)) {
                    showToast(context.getResources().getString(R.string.msg_update_error2), true);
                    return;
                }
                if (downloadService != null) {
                    // Must match the request built in onServiceConnected so both paths download
                    // the same file.
                    DownloadRequest request = new DownloadRequest();
                    request.fileNames.add("bluedictpro.apk");
                    request.title = context.getResources().getString(R.string.app_name);
                    request.offset = 0;
                    request.requestType = 4;
                    downloadService.startTask(0, request, MainApp.downloadUrl);
                } else {
                    Intent intent = new Intent(context, DownloadService.class);
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Caching the service lets later confirmations skip binding; onServiceDisconnected
            // clears it again.
            downloadService = ((DownloadService.LocalBinder) binder).getService();
            if (downloadService == null)
                return;
            DownloadRequest task = new DownloadRequest();
            task.fileNames.add("bluedictpro.apk");
            task.title = context.getResources().getString(R.string.app_name);
            task.offset = 0;
            task.requestType = 4; // update apk
            downloadService.startTask(0, task, MainApp.downloadUrl);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    public void showToast(String message, boolean longTime) {
        Toast.makeText(this.context, message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The progress dialog is closed for every outcome, including silenced ones, and the
            // field is cleared so it is not cancelled twice.
            if (null != UpdateChecker.this.progressDialog) {
                UpdateChecker.this.progressDialog.cancel();
                UpdateChecker.this.progressDialog = null;
            }
            // arg1 is 1 to show a result and -1 to keep an up-to-date result silent; arg2 of 1
            // means a newer version, with the update text in obj.
            if (message.arg1 == 1) {
                if (message.arg2 == 0) {
                    showToast(UpdateChecker.this.context.getResources().getString(R.string.msg_update_new), true);
                } else {
                    showUpdateDialog((String) message.obj);
                }
            }
        }
    }

    public class UpdateThread extends Thread {
        private boolean reportUpToDate = true;

        public void setReportUpToDate(boolean val) {
            this.reportUpToDate = val;
        }

        @Override
        public void run() {
            // hasNewVersion and fetchUpdateMessage wait on network requests, so they run on this
            // thread and only the finished Message goes to the handler.
            Message msg = new Message();
            msg.arg1 = 1;
            if (hasNewVersion()) {
                msg.arg2 = 1;
                msg.obj = fetchUpdateMessage();
            } else {
                if (!reportUpToDate)
                    msg.arg1 = -1;
                msg.arg2 = 0;
            }

            handler.sendMessage(msg);
        }
    }
}
