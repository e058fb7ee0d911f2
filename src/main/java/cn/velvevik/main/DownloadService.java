/*
 * Runs file downloads inside a bound Android service, one background thread per task, writing each
 * file to a ".tmp" file beside its target and resuming from that file's current length. startTask
 * creates a DownloadTask only when no live task has the same id, and cancelTask sets a flag that
 * the download loop checks after every buffer. Progress goes out as broadcasts on progressIntent
 * (extras "id", "progress"), status on receiverIntent ("id", "stat"), and as a notification whose
 * id is the task id. The shared tasks list is guarded by synchronizing on the service; a finished
 * task removes itself and stops the service once the list is empty.
 */
package cn.velvevik.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import cn.velvevik.lib.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {
	private NotificationManager notificationManager;
	/**
	 * Created lazily by findTask, startTask or getService; new tasks are inserted at index 0.
	 */
	List<DownloadTask> tasks = null;
	/**
	 * One Intent is shared by all tasks, so each send overwrites the "id" and "progress" extras of
	 * the previous one.
	 */
	Intent progressIntent = new Intent("cn.velvevik.main.PROGRESS_RECEIVER");
	final Intent receiverIntent = new Intent("cn.velvevik.main.RECEIVER");

	/**
	 * Returns the text after the last '/', so "a/b.mdx" gives "b.mdx"; with no slash, or a
	 * trailing slash as in "a/" (pos + 1 equals the length), the input comes back unchanged.
	 */
	private String fileName(String fileFullName)
	{
		int pos = fileFullName.lastIndexOf('/');
		if(pos >= 0 && pos + 1 < fileFullName.length())
			fileFullName = fileFullName.substring(pos + 1, fileFullName.length());
		return fileFullName;
	}
	
	/**
	 * Besides 0..100, runTask sends -100 for a failed or cancelled task and 200 for a completed
	 * one.
	 */
	private void  broadcastProgress(int taskId, int percent, Intent intent) {
		intent.putExtra("id", taskId);
    	intent.putExtra("progress", percent);
        sendBroadcast(intent);
    }

    public class DownloadTask
    {
    	/**
    	 * downloadedBytes accumulates over every file of a request, so the percent covers the
    	 * whole batch; totalSize is reset to work.offset by runTask and only ever grows.
    	 */
    	long totalSize = 100, downloadedBytes = 0;
    	boolean cancelled = false;
        int id;
		DownloadRequest taskInfo;
        /**
         * Starts at -1 so the first computed percent, even 0, always differs and is broadcast.
         */
        int lastPercent = -1;
        Notification.Builder builder = null;
        NotificationCompat.Builder compatBuilder = null;

		/**
		 * Needs notificationManager, so onCreate must already have run; exactly one of builder and
		 * compatBuilder is set, by API level. The parameter shadows the taskInfo field, which
		 * stays null until runTask assigns it.
		 */
		public DownloadTask(DownloadRequest taskInfo)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("My_Channel_01", "MyApp01", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
                builder = new Notification.Builder(getApplicationContext())
                        .setChannelId("My_Channel_01")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(taskInfo.title)
                        .setAutoCancel(true)
                        .setProgress(100, 0, false);
            } else {
                compatBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(taskInfo.title)
                        .setAutoCancel(true)
                        .setProgress(100, 0, false);
            }
        }

        /**
         * Returns null when the builder for this API level is missing; otherwise posts an ongoing
         * notification under taskId, which runTask cancels when the task ends.
         */
        private Notification updateNotification(int percent, int taskId)
        {
            Notification n = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (builder == null)
                    return null;
                builder.setProgress(100, percent, false);
                builder.setContentText(percent + "%");
                n = builder.build();
            } else {
                if (compatBuilder == null)
                    return null;
                compatBuilder.setProgress(100, percent, false);
                compatBuilder.setContentText(percent + "%");
                n = compatBuilder.build();
            }
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(taskId, n);
            return n;
        }

		// Target folder depends on the request type: 0 Mdx, 1 Sound, 2 Theme, 3 Font, 4 app
		private String buildSavePath(String fileName)
		{
			String savePath;
			// Any requestType other than 1 to 4 falls through to the Mdx directory; the directory
			// string is joined directly to the bare file name.
			if(taskInfo.requestType == 1)
				savePath = MainApp.getHelper().getDictManager().getSoundDir() + fileName(fileName);
			else if(taskInfo.requestType == 2)
				savePath = MainApp.getHelper().getDictManager().getThemeDir() + fileName(fileName);
			else if(taskInfo.requestType == 3)
				savePath = MainApp.getHelper().getDictManager().getFontDir() + fileName(fileName);
			else if(taskInfo.requestType == 4)
				savePath = MainApp.getHelper().getDictManager().getAppDir() + fileName(fileName);
			else
				savePath = MainApp.getHelper().getDictManager().getMdxDir() + fileName(fileName);
			return savePath;
		}
		
		// Returns 1 on success, 0 when cancelled, -1 on failure; resumes from an existing .tmp file
	    public int downloadFile(String fileUrl, String savePath, Intent progressIntent)
	    {
	        RandomAccessFile fos = null;
	        try {
	            fileUrl = URLEncoder.encode(fileUrl, "UTF-8");
	            fileUrl = fileUrl.replace("%3A", ":").replace("%2F", "/").replace("+", "%20");
	            File oldFile = new File(savePath + ".tmp");
	            // length() is 0 when no .tmp file exists yet; mode "rw" then creates it, and
	            // seeking to offset appends after bytes already saved.
	            long offset = oldFile.length();
	            fos = new RandomAccessFile(oldFile,"rw");
	            fos.seek(offset);
	            // Counting resumed bytes keeps the percent continuous across restarts.
	            downloadedBytes += offset;
	            URL url = new URL(fileUrl);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            conn.setRequestMethod("GET");
	            conn.setRequestProperty("Content-Type", "binary/octet-stream");
	            conn.setConnectTimeout(5 * 1000);
	            conn.connect();
	            int code = conn.getResponseCode();
	            if (code == HttpURLConnection.HTTP_OK) {
	                long length = conn.getContentLength();
	                // If the server's full length equals the partial file's length, the file is
	                // already complete and 1 is returned without reading anything.
	                if(length != 0 && length == offset)
	                {
	                    fos.close();
	                    conn.disconnect();
	                    return 1;
	                }
	                // Percent is downloadedBytes * 100 / totalSize, e.g. 2500 of a 5000-byte file
	                // gives 50.
	                if(totalSize < length)
                        totalSize = length;
	                // The first request only learned the length; a resume reopens the connection
	                // with a Range from offset to length and needs a 206 reply, any other code
	                // returning -1.
	                if(offset > 0)
	                {
	                    conn.disconnect();
	                    conn = (HttpURLConnection) url.openConnection();
	                    conn.setRequestMethod("GET");
	                    conn.setRequestProperty("Content-Type", "binary/octet-stream");
	                    conn.setConnectTimeout(5 * 1000);
	                    conn.setRequestProperty("Range", "bytes=" + offset + "-" + length);
	                    conn.connect();
	                    code = conn.getResponseCode();
	                    if(code != HttpURLConnection.HTTP_PARTIAL)
	                    {
	                        fos.close();
	                        return -1;
	                    }
	                }
	                InputStream inputStream = conn.getInputStream();
	                if (inputStream == null) {
	                    fos.close();
	                    conn.disconnect();
	                    return -1;
	                }
	                byte[] buffer = new byte[1024];
	                int len = 0;
	                // cancelled is checked after each write, so at most one 1024-byte buffer lands
	                // after cancel; the .tmp file is kept for a later resume.
	                while ((len = inputStream.read(buffer)) > 0) {
	                    fos.write(buffer, 0, len);
	                    downloadedBytes += len;
                        if(cancelled)
                        {
                            inputStream.close();
                            fos.close();
                            conn.disconnect();
                            return 0;
                        }
	                    int percent = totalSize > 0 ? (int)(downloadedBytes * 100 / totalSize) : 0;
	                    // Broadcasting only on a change of whole percent caps updates at about one
	                    // per percent.
	                    if(lastPercent != percent) {
                            lastPercent = percent;
	                        broadcastProgress(id, percent, DownloadService.this.progressIntent);
	                        updateNotification(percent, id);
	                    }
	                }
	                fos.close();
	                inputStream.close();
	                conn.disconnect();
	                return 1;
	            } else {
	                fos.close();
	                return -1;
	            }
	        } catch (Exception ex) {
	            // Any exception is logged and falls through to close the file and return -1; the
	            // partial .tmp file stays on disk.
	            ex.printStackTrace();
	        }
	        if(fos != null)
	        {
	            try {
	                fos.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return -1;
	    }

        /**
         * Sends lastPercent as is, which is still -1 if no data has been read yet.
         */
        public void resendProgress()
        {
            broadcastProgress(id, lastPercent, progressIntent);
        }

        public void setId(int id) { this.id = id;}

		/**
		 * With no file names the method returns without starting a thread or broadcasting any
		 * status.
		 */
		public void runTask(final DownloadRequest work, final String prePath) {
			final int count = work.fileNames.size();
			if(count == 0)
                return;
			downloadedBytes = 0;
			totalSize = work.offset;
			taskInfo = work;
			new Thread() {
				@Override public void run() {
		        	// Status codes sent on receiverIntent: 1 started, 0 failed or cancelled, 2
		        	// completed.
		        	broadcastStatus(id, 1, receiverIntent);
		        	int res = 0;
		        	for(int i = 0; i < count; i++)
		        	{
		        		String fileNameWithPath = prePath + work.fileNames.get(i);
		        		// Files are fetched one after another; the first result other than 1 stops
		        		// the loop.
		        		res = downloadFile(fileNameWithPath, buildSavePath(work.fileNames.get(i)), receiverIntent);
		        		if(res != 1)
		        			break;
		        	}
		        	if(cancelled || res != 1)
                    {
                        broadcastStatus(id, 0, receiverIntent);
                        broadcastProgress(id, -100, progressIntent);
                    }
                    else
                    {
						broadcastStatus(id, 2, receiverIntent);
                        broadcastProgress(id, 200, progressIntent);
                        // Renaming waits until every file succeeded; after a failure the finished
                        // .tmp files remain, and a retry returns 1 for them at once through the
                        // length check.
                        for(int i = 0; i < count; i++)
                        {
                            String temp = buildSavePath(work.fileNames.get(i));
                            File oldFile = new File(temp + ".tmp");
                            File newFile = new File(temp);
                            oldFile.renameTo(newFile);
                            // After the rename, .mdx files are registered as entries, new .mdd
                            // audio files are added under the request title, and an .apk opens the
                            // package installer.
                            if(work.requestType == 0 && temp.toLowerCase().endsWith(".mdx"))
                                MainApp.getHelper().getDictManager().addEntryIfNew(temp);
                            else if(work.requestType == 1 && temp.toLowerCase().endsWith(".mdd")
                                    && MainApp.getHelper().getDictManager().isNewAudio(temp))
                                MainApp.getHelper().getDictManager().addMdd(work.title, temp);
                            else if(work.requestType == 4 && temp.toLowerCase().endsWith(".apk")) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Uri uri;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										uri = FileProvider.getUriForFile(getApplicationContext(), "cn.velvevik.main.fileprovider", newFile);
										intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									}
									else
										uri = Uri.fromFile(newFile);
									intent.setDataAndType(uri, "application/vnd.android.package-archive");
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
                        }
                    }
		        	// Runs after both outcomes: hides the notification, marks the task cancelled
		        	// so findTask skips it, then removes it under the service lock.
		        	notificationManager.cancel(id);
		        	cancelled = true;
		        	synchronized(DownloadService.this){
		        		int size = tasks.size();
		        		for(int i = 0; i < size; i++)
		        			try {
			        			// Removal is by id and stops at the first match; any exception in
			        			// the lookup is swallowed.
			        			if(tasks.get(i).getId() == id) {
			        				tasks.remove(i);
			        				break;
			        			}
		        			} catch (Exception e) {
							}
		        		if(tasks.size() <= 0)
		        			stopSelf();
		        	}
				} 
			}.start();
		}
		
		public int getId() {
			return id;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
    }
    
    /**
     * Returns only a task that matches the id and is not cancelled, so a finished or cancelled
     * task with the same id can be replaced by a new one.
     */
    private DownloadTask findTask(int id)
    {
		synchronized(this) {
    		if(tasks == null)
    			tasks = new ArrayList<DownloadTask>();
    		else {
    			int size = tasks.size();
	    		for(int i = 0; i < size; i++) {
	    			if(tasks.get(i).getId() == id && tasks.get(i).isCancelled() == false) {
						return tasks.get(i);
	    			}
	    		}
    		}
		}
		return null;
    }
    
    private void broadcastStatus(int taskId, int status, Intent intent) {
    	intent.putExtra("id", taskId);
    	intent.putExtra("stat", status);
        sendBroadcast(intent);
    }
    
    /**
     * Does nothing for an unknown or finished id; a running thread notices the flag at its next
     * buffer.
     */
    public void cancelTask(int taskId)
    {
    	DownloadTask task = findTask(taskId);
    	if(task != null)
    		task.cancel();
    }
    
    public void startTask(int taskId, DownloadRequest work, String prePath)
    {
    	// The lookup runs outside the lock; inside it a live task with this id makes the call a
    	// no-op.
    	DownloadTask task = findTask(taskId);
		synchronized(this) {
    		if(tasks == null)
    			tasks = new ArrayList<DownloadTask>();
    		if(task == null)
    		{
    			task = new DownloadTask(work);
    			task.setId(taskId);
    			// The thread starts before the task is added, but its removal block needs the same
    			// lock, so it cannot run until the add is done.
    			task.runTask(work, prePath);
    			tasks.add(0, task);
    		}
		}
    }
    
	public class LocalBinder extends Binder {
		/**
		 * Re-sends each live task's last percent so a newly bound client sees current progress.
		 */
		public DownloadService getService() {
            synchronized(DownloadService.this)
            {
                if(tasks == null)
                    tasks = new ArrayList<DownloadTask>();
                else
                {
                    final int size = tasks.size();
                    for(int i = 0; i < size; i++)
                    {
                        if(!tasks.get(i).isCancelled())
                            tasks.get(i).resendProgress();
                    }
                }
            }
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}
	
	@Override
	public void onCreate() {
		// Must be set before any DownloadTask is built, since its constructor uses it.
		notificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		notificationManager.cancelAll();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service it is restarted with the last Intent again; the Intent
        // itself is not read here.
        return START_REDELIVER_INTENT;
	}
}
