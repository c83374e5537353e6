/*
 * Checks a server for a newer build, asks the user, downloads the package and opens the installer.
 * checkUpdateInfo starts a thread that fetches a pipe-separated reply. A positive first field
 * stores the title, message and package URL and posts CHECK_UPDATE, so the handler shows the
 * notice dialog. Accepting opens a progress dialog and starts the download thread, which posts
 * DOWN_UPDATE for each chunk. When the file is complete and signed like the running app, it posts
 * DOWN_OVER to start installation. Cancel sets interceptFlag to stop the download.
 */
package com.games.GameLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.shengsheng.fish.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;

public class UpdateManager {
	/* 下载保存路径 */
	private static String savePath;


	private ProgressBar mProgress;

	private Dialog downloadDialog;
	/**
	 * Static like savePath, so a later instance's constructor changes the file that every instance
	 * downloads to and installs from.
	 */
	private static String saveFileName;

	/* 安装包下载地址 */
	private String apkUrl;

	private Dialog noticeDialog;
	private String updateTitle = "软件版本更新";
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	private Activity mContext;

	/* 是否取消更新 */
	private boolean interceptFlag = false;

	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	private static final int CHECK_UPDATE = 3;

	private int progress;

	private Thread downLoadThread;
	private Thread m_checkUpdateThread;

	/**
	 * Built when the object is created, so it runs on the constructing thread's Looper; the
	 * dialogs it opens need that thread to be the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				installApk();
				break;
			case CHECK_UPDATE:
				showNoticeDialog();
				break;
			default:
				break;
			}
		};
	};

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (apkUrl == null)
					return;
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// The content length is -1 when the server does not send it; progress then stays
				// unchanged.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				FileOutputStream fos = new FileOutputStream(saveFileName);
				int count = 0;
				byte buf[] = new byte[1024];
				// interceptFlag is checked after each chunk is written, so cancelling leaves
				// finished false and no install message is sent.
				boolean finished = false;

				do {
					int numread = is.read(buf);
					if (numread <= 0) {
						finished = true;
						break;
					}
					count += numread;
					// Example: 512000 of 1024000 bytes gives 0.5 * 100 = 50 percent.
					if (length > 0)
						progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.

				fos.close();
				is.close();
				// Installation is offered only for a fully read file whose signatures match those
				// of the installed app.
				if (finished && hasAppSignature(saveFileName)) {
					// 下载完成通知安装
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	public UpdateManager(Activity context) {
		mContext = context;
		savePath = mContext.getExternalFilesDir(null) + "/download";
		PackageInfo info = null;
		try {

			info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Without package info the constructor returns early, leaving checkUpdateURL and
		// saveFileName null.
		if (info == null)
			return;
		checkUpdateURL =
				"http://update.example:8088/update/checkupdate?version=" + info.versionCode + "&PartnerID=" + JsbGame.getPartnerID();
		// Example: partner ID 10101 and versionCode 5 give <external
		// files>/download/PlatformUpdate_10101_5.apk.
		saveFileName = savePath + "/PlatformUpdate_" + JsbGame.getPartnerID() + "_" + info.versionCode + ".apk";
	}

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * Returns false when the archive cannot be read, has no signatures, or the installed package
	 * cannot be found; otherwise it returns true only if both signature arrays are equal element
	 * by element.
	 */
	private boolean hasAppSignature(String apkPath) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0)
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk() {
		// GINGERBREAD is API 9. This branch passes a FileProvider content URI with a read grant,
		// and the authority must match the provider declared for the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Uri uri = FileProvider.getUriForFile(mContext, "com.shengsheng.fish.fileprovider", new File(saveFileName));
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			mContext.startActivityForResult(intent, 10);
		} else {
			File apkfile = new File(saveFileName);
			if (!apkfile.exists()) {
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(updateTitle);

		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = v.findViewById(R.id.progress);

		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The flag is read by the download loop, which stops after its current chunk.
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();

		downloadApk();
	}

	private void showNoticeDialog() {

		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(updateTitle);
		builder.setMessage(updateMsg);
		// 更新
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// 显示下载对话框
				showDownloadDialog();
			}
		});
		// 稍后更新
		builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private String checkUpdateURL;

	private Runnable checkUpdateRunnable = new Runnable() {

		@Override
		public void run() {

			String result = "";
			try {
				URL url = new URL(checkUpdateURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");// 必须在connect()前调用
				conn.setConnectTimeout(5000);
				conn.connect();
				InputStream inStream = conn.getInputStream();
				// 得到数据
				byte[] data = new byte[1024];
				StringBuffer sb = new StringBuffer();// 由于无法确定HTTP包体的大小，故而采用StringBuffer来接收
				int len = 0;
				while ((len = inStream.read(data)) != -1) {
					String str = new String(data, 0, len, Charset.forName("utf-8"));
					sb.append(str);// 直到结束
				}
				String html = sb.toString();
				result = html;
				// Keeps everything up to and including the first ".apk". If that text is missing,
				// indexOf gives -1 and only the first 3 characters survive.
				result = html.substring(0, html.indexOf(".apk") + 4);
				inStream.close();
				conn.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			System.out.println("update result:" + result);
			// The expected form is code|title|message|url, for example 2|Update|New items|u.apk. A
			// failed request leaves result empty, which splits to one empty field, fails parseInt
			// and shows nothing.
			String[] values = result.split("[|]");
			// 服务器上数据
			if (values.length < 1)
				return;
			try {
				int serverCode = Integer.parseInt(values[0]);
				if (serverCode > 0) {
					updateTitle = values[1];
					updateMsg = values[2];
					apkUrl = values[3];
					mHandler.sendEmptyMessage(CHECK_UPDATE);
				}

			} catch (NumberFormatException err) {

			}
		}
	};

	public void checkUpdateInfo() {
		m_checkUpdateThread = new Thread(checkUpdateRunnable);
		m_checkUpdateThread.start();
	}
}
