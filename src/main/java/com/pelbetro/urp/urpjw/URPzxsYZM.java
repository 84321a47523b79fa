/*
 * Drives a captcha login screen. getYZM downloads a captcha image on a background thread, the user
 * types the code, and zxsLogin posts it together with the account fields. Both worker threads
 * report back only through zxsHandler, which updates views on the UI thread. On success the
 * handler swaps in a second layout, publishes the client's cookie store to URPzxsGlobal for the
 * other screens, and wires buttons that open them. The same HttpClient serves both captcha and
 * login, so the session cookie carries over. onDestroy requests logout and clears the shared
 * cookie.
 */
package com.pelbetro.urp.urpjw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelbetro.urp.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class URPzxsYZM extends Activity implements OnClickListener {
	private ImageView yzmImageView;
	private EditText editText;
	private Button btnButton, lsButton, jsButton, zxsButton;
	private HttpClient zxsClient;
	private Handler zxsHandler;

	/**
	 * Message codes sent from the worker threads to zxsHandler; each one selects a single UI
	 * update.
	 */
	protected static final int CHANGE_YZM = 1;
	protected static final int Error_YZM = 2;
	protected static final int Login_Error = 3;
	protected static final int Login_OK = 4;

	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 开始加载布局文件中的组件
		setContentView(R.layout.zxs_yzm);
		yzmImageView = (ImageView) findViewById(R.id.imageView1);
		yzmImageView.setOnClickListener(this);
		editText = (EditText) findViewById(R.id.editText1);

		btnButton = (Button) findViewById(R.id.button1);
		btnButton.setOnClickListener(this);

		// The handler is created on the UI thread, so handleMessage runs there and may change
		// views for messages posted from worker threads.
		zxsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CHANGE_YZM:
					yzmImageView.setImageBitmap((Bitmap) msg.obj);
					editText.setText("");
					break;
				case Error_YZM:
					Toast.makeText(URPzxsYZM.this, "获取验证码失败！",
							Toast.LENGTH_SHORT).show();
					break;
				case Login_Error:
					Toast.makeText(URPzxsYZM.this, "验证码错误！",
							Toast.LENGTH_SHORT).show();
					editText.setText("");
					break;
				case Login_OK:
					// Setting a new layout replaces the login views. The three buttons are looked
					// up in the new layout and share this activity's onClick.
					setContentView(R.layout.zxs_yzm_logined);

					// The cast relies on zxsClient being the DefaultHttpClient built in onCreate,
					// which is an AbstractHttpClient.
					CookieStore cookies = ((AbstractHttpClient) zxsClient)
							.getCookieStore();
					URPzxsGlobal.zxsSetCookie(cookies);

					lsButton = (Button) findViewById(R.id.zxs_yzm_ls);
					jsButton = (Button) findViewById(R.id.zxs_yzm_js);
					zxsButton = (Button) findViewById(R.id.zxs_yzm_zxs);
					lsButton.setOnClickListener(URPzxsYZM.this);
					jsButton.setOnClickListener(URPzxsYZM.this);
					zxsButton.setOnClickListener(URPzxsYZM.this);
					break;
				default:
					break;
				}
			};
		};

		// 获取HttpClient
		zxsClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		// 第一次获取验证码
		getYZM(zxsHandler, zxsClient);

	}

	@Override
	protected void onDestroy() {
		// 在此时，通知服务器暂时使该cookie无效
		new Thread() {
			@Override
			public void run() {
				HttpGet httpGet = new HttpGet(URPzxsGlobal.zxsHost() + "/logout.do");
				try {
					zxsClient.execute(httpGet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// The shared cookie is cleared at once on the UI thread, without waiting for the logout
		// request. A new instance of this screen therefore starts with no session, and its login
		// button works again.
		URPzxsGlobal.zxsSetCookie(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView1:
			// 每点击一次验证码图片，我们都从服务器上重新获取一次验证码
			getYZM(zxsHandler, zxsClient);
			break;

		case R.id.button1:
			// Login is attempted only while no session cookie is stored. After a successful login,
			// further taps do nothing.
			if (URPzxsGlobal.zxsGetCookie() == null) {
				zxsLogin();
			}
			break;

		case R.id.zxs_yzm_ls:
			Intent sIntent = new Intent(URPzxsYZM.this, URPzxsZLS.class);
			startActivity(sIntent);
			break;

		case R.id.zxs_yzm_zxs:
			Intent zIntent = new Intent(URPzxsYZM.this, URPzxsZXS.class);
			startActivity(zIntent);
			break;

		case R.id.zxs_yzm_js:
			Intent sjIntent = new Intent(URPzxsYZM.this, URPzxsZJS.class);
			startActivity(sjIntent);
			break;
		}
	}

	public void zxsLogin() {
		// 验证码可能要尝试很多次，所以我们每次都要从editText获取
		final String yzmString = editText.getText().toString();
		// Only a four-character code is sent; any other length shows a toast and makes no request.
		if (yzmString.length() != 4) {
			Toast.makeText(URPzxsYZM.this, "验证码格式错误！", Toast.LENGTH_SHORT)
					.show();
		} else {
			final String uString = "YOUR_ACCOUNT";
			final String pString = "YOUR_PASSWORD";
			// 开始验证，通信时显示一个进度条
			final ProgressDialog progressDialog = new ProgressDialog(
					URPzxsYZM.this);
			progressDialog.setMessage("登录中...");
			progressDialog.setCancelable(true);
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					String url = URPzxsGlobal.zxsHost() + "/loginAction.do";
					HttpPost httpPost = new HttpPost(url);
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
					paramsList.add(new BasicNameValuePair("zjh", uString));
					paramsList.add(new BasicNameValuePair("mm", pString));
					paramsList.add(new BasicNameValuePair("v_yzm", yzmString));
					try {
						HttpEntity entity = new UrlEncodedFormEntity(paramsList,
								"gb2312");
						httpPost.setEntity(entity);
						HttpResponse httpResponse = zxsClient
								.execute(httpPost);
						// These timeouts go into the shared client's parameters and govern the
						// requests it makes after this point.
						zxsClient.getParams().setParameter(
								CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
						zxsClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
								8000);
						// Success needs both HTTP 200 and the marker text in the returned page.
						// Any other status, a body without the marker, or an exception all send
						// Login_Error, which clears the typed code.
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							String result = EntityUtils.toString(httpResponse
									.getEntity());
							// 开始分析返回的数据中含有什么字段
							if (result.indexOf("学分制综合教务") != -1) {
								// 登录成功
								Message msg = new Message();
								msg.what = Login_OK;
								zxsHandler.sendMessage(msg);
							} else {
								// 登录失败
								Message msg = new Message();
								msg.what = Login_Error;
								zxsHandler.sendMessage(msg);
							}
						} else {
							// 登录失败
							Message msg = new Message();
							msg.what = Login_Error;
							zxsHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = Login_Error;
						zxsHandler.sendMessage(msg);
					}
					// Reached on every path, because all failures are caught above.
					progressDialog.dismiss();
				}
			}.start();
		}
	}

	/**
	 * 获取验证码
	 * 
	 * @param handler
	 *            用于把结果发回UI线程
	 * @param httpClient
	 *            获取验证码和登录时的HttpClient
	 */
	public void getYZM(final Handler handler, final HttpClient httpClient) {
		// Each call opens its own cancelable dialog and thread. Repeated taps on the image can
		// start several fetches, and the last CHANGE_YZM message handled sets the shown image.
		final ProgressDialog progressDialog = new ProgressDialog(
				URPzxsYZM.this);
		progressDialog.setMessage("通信中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				String vCode_url = URPzxsGlobal.zxsHost() + "/validateCodeAction.do";
				HttpGet httpRequest = new HttpGet(vCode_url);
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
						5000); // 请求超时
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 7000); // 读取超时
				try {
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					// The response bytes are decoded straight into a Bitmap. Handling CHANGE_YZM
					// also clears the typed code, so an answer for the old image is not sent.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						byte[] result = EntityUtils.toByteArray(httpResponse
								.getEntity());
						Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0,
								result.length);
						Message msg = new Message();
						msg.what = CHANGE_YZM;
						msg.obj = bitmap;
						handler.sendMessage(msg);
					} else {
						// 访问失败
						Message msg = new Message();
						msg.what = Error_YZM;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// 访问错误
					Message msg = new Message();
					msg.what = Error_YZM;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}.start();
	}
}
