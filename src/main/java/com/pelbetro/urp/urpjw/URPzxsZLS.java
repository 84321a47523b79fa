/*
 * Searches for teachers either by a department chosen in a spinner or by a typed name, then lists
 * the matches; tapping a match opens URPzxsResultShow with that teacher's detail URL. Each search
 * runs getNameList on a new thread that prepares its own Looper. On that thread doPost shows a
 * progress dialog and posts the gb2312-encoded form from a further thread, through an HttpClient
 * that shares the global cookie store, then reports back through zxsZLSHandler. The handler runs
 * on the main thread, parses the HTML into zxsZLSList with jsoup, refreshes the list and dismisses
 * the dialog, whose dismiss listener ends the search thread's loop.
 */
package com.pelbetro.urp.urpjw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetro.urp.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

@SuppressLint({ "SetJavaScriptEnabled", "HandlerLeak" })
public class URPzxsZLS extends Activity {
	// Message codes for zxsZLSHandler: a success message carries the response body in obj, and a
	// failure message carries nothing.
	protected static int OK_getName = 1;
	protected static int Err_getName = 2;

	// Every search posts to this URL; whether the department field or the name field is empty
	// decides which filter applies.
	private String urlString = URPzxsGlobal.zxsHost() + "/lskbcxAction.do?oper=kbtjcx";
	private Spinner spinner;
	private ListView listView;
	private Handler zxsZLSHandler;
	private ProgressDialog progressDialog;
	// Rows shared by the parser and LvAdapter; each map holds js_name, js_school, js_zc and js_url
	// from one table row, and it is rewritten only in getLSNameList on the main thread.
	private List<Map<String, Object>> zxsZLSList = new ArrayList<Map<String, Object>>();
	private HttpClient zxsZLSClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.zxs_zls);

		spinner = (Spinner) findViewById(R.id.zxs_zls_kkxs);
		final ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, R.array.yuanxi, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
		spinner.setVisibility(View.VISIBLE);

		final EditText lsname = (EditText) findViewById(R.id.zxs_zls_name);
		Button searchButton = (Button) findViewById(R.id.zxs_zls_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tmp = lsname.getText().toString().trim();
				// A name shorter than two characters after trimming is refused with a prompt and
				// focus returns to the field; otherwise the department filter is sent empty.
				if (tmp.length() > 1) {
					new Thread(new Runnable() {
						public void run() {
							// Looper.prepare is required because doPost builds a ProgressDialog on
							// this thread, and Looper.loop keeps the thread running until that
							// dialog is dismissed.
							Looper.prepare();
							getNameList("", tmp);
							Looper.loop();
						}
					}).start();
				} else {
					lsname.requestFocus();
					Toast.makeText(getApplicationContext(), "请输入教师姓名",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		listView = (ListView) findViewById(R.id.zxs_zls_lv);
		final LvAdapter lvAdapter = new LvAdapter(this);
		listView.setAdapter(lvAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row position indexes zxsZLSList directly; js_url is a path relative to the
				// host, so the host is prefixed before it is passed as the url extra.
				String tmpString = zxsZLSList.get(arg2).get("js_url").toString();
				tmpString = URPzxsGlobal.zxsHost() + tmpString;
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						URPzxsResultShow.class);
				intent.putExtra("url", tmpString);
				startActivity(intent);
			}
		});

		// The pooling connection manager lets the start-up request and the search threads use one
		// client at the same time, and the global cookie store makes these requests carry the
		// app's cookies.
		zxsZLSClient = new DefaultHttpClient(new PoolingClientConnectionManager());
		((AbstractHttpClient) zxsZLSClient).setCookieStore(URPzxsGlobal.zxsGetCookie());
		// Created on the main thread, so handleMessage runs there even though worker threads send
		// the messages; the list and adapter are therefore changed only on the main thread.
		zxsZLSHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (OK_getName == msg.what) {
					// Parsing before notifyDataSetChanged keeps the adapter's count in step with
					// the rebuilt list.
					getLSNameList(msg.obj.toString());
					lvAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
				} else if (Err_getName == msg.what) {
					Toast.makeText(getApplicationContext(), "找不到教师名单",
							Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
				}
			}
		};
		// Fetches the list page once at start with the shared client; the body is consumed so the
		// pooled connection is released, and any failure is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(URPzxsGlobal.zxsHost() + "/lskbcxAction.do?oper=lskb_lb");
					EntityUtils.consume(zxsZLSClient.execute(httpGet).getEntity());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void getNameList(String lsxsh, String lsjsm) {
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("lsxnxq", URPzxsGlobal.xueqiString));
		paramsList.add(new BasicNameValuePair("lsxsh", lsxsh));
		paramsList.add(new BasicNameValuePair("lsjsm", lsjsm));
		// Asks for up to 100 rows on the first page; the term comes from URPzxsGlobal.xueqiString.
		paramsList.add(new BasicNameValuePair("pageSize", "100"));
		paramsList.add(new BasicNameValuePair("page", "1"));
		paramsList.add(new BasicNameValuePair("currentPage", "1"));
		paramsList.add(new BasicNameValuePair("pageNo", ""));
		HttpEntity httpEntity;
		try {
			// If gb2312 were unsupported the exception is only printed, and no request is sent and
			// no dialog appears.
			httpEntity = new UrlEncodedFormEntity(paramsList, "gb2312");
			doPost(zxsZLSHandler, OK_getName, Err_getName, urlString,
					httpEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void doPost(final Handler handler, final int bingoCode,
			final int errorCode, final String urlString,
			final HttpEntity httpEntity) {
		// Each call puts a new dialog in the field, and the handler dismisses whichever dialog is
		// stored there.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("通信中...");
		progressDialog.setCancelable(true);
		// the dialog belongs to the calling thread's looper, which ends with it
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Looper.myLooper().quit();
			}
		});
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost(urlString);
				httpPost.setEntity(httpEntity);
				try {
					HttpResponse httpResponse = zxsZLSClient.execute(httpPost);
					// Only status 200 counts as success; any other status, and any exception
					// including one while reading the body, sends errorCode with no payload.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						Message message = new Message();
						message.what = bingoCode;
						message.obj = EntityUtils.toString(httpResponse
								.getEntity());
						handler.sendMessage(message);
					} else {
						Message message = new Message();
						message.what = errorCode;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = errorCode;
					handler.sendMessage(message);
				}
			}
		}.start();
	}

	public void getLSNameList(String html) {
		zxsZLSList.clear();
		Document document = Jsoup.parse(html);
		// Results come from the element with id user; if it is missing a retry message appears and
		// the list stays empty because it was cleared above.
		Elements table = document.select("#user");
		int totalTable = table.size();
		if (totalTable < 1) {
			Toast.makeText(this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
			return;
		}

		// Data rows are the elements with class odd inside that table; if there are none, no
		// teacher matched.
		Elements trs = table.select(".odd");
		if (trs.size() < 1) {
			Toast.makeText(this, "无对应教师信息", Toast.LENGTH_SHORT).show();
		} else {
			int debugSize = trs.size();
			String tmpString;
			Elements tds;
			// Cells are read by index: 0 is skipped, 1 to 3 give name, school and zc, and 4 holds
			// the link; a row with fewer cells simply lacks the later keys.
			for (int i = 1; i <= debugSize; i++) {
				tds = trs.get(i - 1).select("td");
				int totalTds = tds.size();
				Map<String, Object> map = new HashMap<String, Object>();
				for (int j = 0; j < totalTds; j++) {
					switch (j) {
					case 1:
						map.put("js_name", tds.get(j).html());
						break;
					case 2:
						map.put("js_school", tds.get(j).html());
						break;
					case 3:
						map.put("js_zc", tds.get(j).html());
						break;
					case 4:
						// the detail link is embedded in the image's onclick handler
						tmpString = tds.get(j).select("img").attr("onclick");
						// Drops the first 9 and the last 3 characters of the onclick text to leave
						// the path; the attribute must be at least 12 characters long or substring
						// throws.
						tmpString = tmpString.substring(9,
								tmpString.length() - 3);
						map.put("js_url", tmpString);
						break;
					}
				}
				zxsZLSList.add(map);
			}
		}
	}

	public class LvAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		private LvAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count reads zxsZLSList live, so any change to the list must be followed by
			// notifyDataSetChanged.
			return zxsZLSList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the map, so callers read zxsZLSList themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row reuses the holder stored in its tag, which avoids inflating and
			// looking up views again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.zxs_zls_item, null);
				holder.lsName = (TextView) convertView
						.findViewById(R.id.zxs_zls_item_ls);
				holder.lsSchool = (TextView) convertView
						.findViewById(R.id.zxs_zls_item_xy);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.lsName.setText((String) zxsZLSList.get(position).get(
					"js_name"));
			holder.lsSchool.setText((String) zxsZLSList.get(position).get(
					"js_school"));
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView lsName;
		public TextView lsSchool;
	}

	class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// 00 stays for position 0 and for any position that is not mapped; no mapped code
			// contains 00, so only those positions skip the request, and position 3, for example,
			// gives 09 and starts a department search.
			String lsxsh = "00";
			// map the spinner position to the department code
			switch (arg2) {
			case 1:
				lsxsh = "04";
				break;
			case 2:
				lsxsh = "06";
				break;
			case 3:
				lsxsh = "09";
				break;
			case 4:
				lsxsh = "05";
				break;
			case 5:
				lsxsh = "01";
				break;
			case 6:
				lsxsh = "14";
				break;
			case 7:
				lsxsh = "17";
				break;
			case 8:
				lsxsh = "21";
				break;
			case 9:
				lsxsh = "03";
				break;
			case 10:
				lsxsh = "07";
				break;
			case 11:
				lsxsh = "08";
				break;
			case 12:
				lsxsh = "11";
				break;
			case 13:
				lsxsh = "12";
				break;
			case 14:
				lsxsh = "13";
				break;
			case 15:
				lsxsh = "15";
				break;
			case 16:
				lsxsh = "18";
				break;
			case 17:
				lsxsh = "19";
				break;
			case 18:
				lsxsh = "20";
				break;
			case 19:
				lsxsh = "22";
				break;
			case 20:
				lsxsh = "02";
				break;
			case 21:
				lsxsh = "10";
				break;
			case 22:
				lsxsh = "23";
				break;
			case 23:
				lsxsh = "16";
				break;
			case 24:
				lsxsh = "24";
				break;
			case 25:
				lsxsh = "25";
				break;
			case 26:
				lsxsh = "30";
				break;

			}
			final String tmp = lsxsh;
			if (!lsxsh.contains("00"))
				new Thread(new Runnable() {
					public void run() {
						Looper.prepare();
						getNameList(tmp, "");
						Looper.loop();
					}
				}).start();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
}
