/*
 * Started service that takes the apkPath and optional version extras and downloads the package on
 * an AsyncTask into the app's external files directory. While it runs, an ongoing notification
 * shows the percentage. On success the notification is removed and the package installer is
 * opened; on failure the notice shows a failure text and becomes dismissible. The service stops
 * itself either way.
 */
package com.renvaVia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.renvaVia.R;
import com.renvaVia.controller.GlobalBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，通知栏显示进度，下载完成后安装
 */
public class UpdateVersionService extends Service {

	private static final int NOTIFY_ID = 1000;

	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private RemoteViews mRemoteViews;
	private File apkFile;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String apkPath = intent.getStringExtra("apkPath");
		String version = intent.getStringExtra("version");
		// The file is named after the path's last segment, so a/b/app.apk saves as app.apk; a path
		// without a slash is used whole, since lastIndexOf returns -1.
		apkFile = new File(getExternalFilesDir(null), apkPath.substring(apkPath.lastIndexOf("/") + 1));

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_view);
		mRemoteViews.setTextViewText(R.id.tv_new_version_name, "正在下载新版本" + (version == null ? "" : version));
		mRemoteViews.setTextViewText(R.id.tv_progress, "0%");
		mRemoteViews.setProgressBar(R.id.pb_download_progress, 100, 0, false);
		mBuilder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon_download)
				.setTicker("开始下载")
				.setContent(mRemoteViews)
				.setOngoing(true);
		// The same builder and id are reused for every update, so progress replaces one
		// notification instead of adding new ones.
		mNotificationManager.notify(NOTIFY_ID, mBuilder.getNotification());

		new DownloadTask().execute(apkPath);
		// Not sticky: if the process is killed, the download is not restarted.
		return START_NOT_STICKY;
	}

	class DownloadTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The URL passes through toServer, so the download goes to the configured server
				// like other requests.
				HttpURLConnection conn = (HttpURLConnection) new URL(GlobalBuffer.toServer(params[0])).openConnection();
				conn.setConnectTimeout(10000);
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(apkFile);
				byte[] buf = new byte[4096];
				int count = 0;
				int lastProgress = 0;
				int numread;
				while ((numread = is.read(buf)) != -1) {
					fos.write(buf, 0, numread);
					count += numread;
					if (length > 0) {
						// Multiplying as long avoids int overflow on large files; for example,
						// 2,500,000 of 5,000,000 bytes gives 50.
						int progress = (int) (count * 100L / length);
						// Published only when the whole percentage rises, so the notification is
						// updated at most about 100 times.
						if (progress > lastProgress) {
							lastProgress = progress;
							publishProgress(progress);
						}
					}
				}
				fos.close();
				is.close();
				conn.disconnect();
				// With an unknown length (-1), any completed read counts as success; otherwise
				// every announced byte must have arrived.
				return length <= 0 || count == length;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mRemoteViews.setTextViewText(R.id.tv_progress, values[0] + "%");
			mRemoteViews.setProgressBar(R.id.pb_download_progress, 100, values[0], false);
			mNotificationManager.notify(NOTIFY_ID, mBuilder.getNotification());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mNotificationManager.cancel(NOTIFY_ID);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				mRemoteViews.setTextViewText(R.id.tv_new_version_name, "下载失败");
				// Clearing ongoing lets the user swipe the failure notice away.
				mBuilder.setOngoing(false);
				mNotificationManager.notify(NOTIFY_ID, mBuilder.getNotification());
			}
			stopSelf();
		}
	}
}
