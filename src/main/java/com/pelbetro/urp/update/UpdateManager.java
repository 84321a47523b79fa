/*
 * Reads a three-line text file from the update server and compares its version code with the
 * installed one, then shows a toast or a download dialog. The request runs synchronously on the
 * calling thread, while every UI step is posted to a main-looper Handler.
 */
package com.pelbetro.urp.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelbetro.urp.GlobalVariable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateManager {
	private Context mContext;
	private Handler mainHandler;

	public UpdateManager(Context context) {
		this.mContext = context;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 读取服务器上的 update.txt（三行：versionCode、versionName、apk地址），与已安装版本比较。
	 * 结果在主线程显示；读完后结束调用线程的 Looper。
	 */
	public void checkUpdate() {
		// -1 means no usable update info. It stays -1 on a non-200 reply, on fewer than three
		// lines, or on an unparsable first line.
		int newCode = -1;
		String newName = null, apkUrl = null;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet("http://" + GlobalVariable.server("bcs.duapp.com")
					+ "/urp4android/update.txt");
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// Each line is trimmed after the split, so CRLF endings still parse. For example,
				// "12\r\n1.2\r\na.apk" gives code 12 and name 1.2.
				String[] lines = EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim().split("\n");
				if (lines.length >= 3) {
					newCode = Integer.parseInt(lines[0].trim());
					newName = lines[1].trim();
					apkUrl = lines[2].trim();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so the connections are released on success and on failure alike.
			httpClient.getConnectionManager().shutdown();
		}

		// If the installed version can't be read, curCode stays -1 and any valid newCode counts as
		// newer.
		int curCode = -1;
		try {
			curCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (newCode < 0) {
			showToast("无法获取更新信息");
		} else if (newCode > curCode) {
			showUpdateDialog(newName, apkUrl);
		} else {
			showToast("已是最新版本");
		}

		// When called on a non-main thread that has a Looper, that Looper is quit once the results
		// are posted, ending its loop.
		Looper looper = Looper.myLooper();
		if (looper != null && looper != Looper.getMainLooper())
			looper.quit();
	}

	private void showToast(final String text) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showUpdateDialog(final String versionName, final String apkUrl) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mContext)
						.setTitle("发现新版本 " + versionName)
						.setPositiveButton("下载", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The apk address is opened with ACTION_VIEW, so the system
								// chooses the app that fetches it.
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
								mContext.startActivity(intent);
							}
						})
						.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
	}
}
