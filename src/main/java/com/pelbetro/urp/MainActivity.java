/*
 * Drives a login-and-query client for a web-based academic system: the user picks a server,
 * fetches a captcha image, posts credentials, and then sees a profile page from which grade,
 * timetable and other pages open. All network work runs on short-lived background threads that
 * share one HttpClient, so the session cookie set at login carries into every later request.
 * Results return to the UI thread as Message codes on Handlers. Two layouts are inflated once and
 * swapped with setContentView, so the login form keeps its views and listeners across logout.
 * Timetable sync saves pages to private files, then ganKCB turns them into per-weekday JSON
 * strings in two SharedPreferences files.
 */
package com.pelbetro.urp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * 全局定义：
 * 1.FirstSyncKCB	课程表同步
 */

@SuppressLint({ "ShowToast", "HandlerLeak" })
public class MainActivity extends Activity {
	
	private Button Login;//登陆按钮
	private Button Logout;//注销按钮
	private EditText xuehao;//文本框 学号
	private EditText vCode;//文本框 验证码
	private EditText mima;//文本框 密码
	private CheckBox jzMM;//记住密码复选框
	private CheckBox jzID;//记住学号复选框
	private ImageView yzm_image;//存储验证码图片
	private ImageView imageView;//存储头像图片
	private TextView nameTextView;
	private TextView idTextView;
	private TextView schoolTextView;
	private TextView classTextView;
	private TextView majorTextView;
	
	// Receives the captcha, login and profile results posted by getYZM, login_Clicked and Logined;
	// onCreate builds it before the spinner listener is attached, so the first captcha request
	// already has a target.
	private Handler handler;
	private ArrayAdapter<String> adapter;
	private Spinner spinner;
	// Labels shown in the spinner; position i is mapped to a host in onItemSelected, so the order
	// of these labels must match the switch there.
	private static final String[] node = {"服务器一","服务器二","服务器三","服务器四"};
	
	private String global_xh;//学号
	private String global_mm;//密码
	// Host part of every request URL, read by all worker threads; changing servers mid-session
	// sends later requests to a different host through the same client and cookies.
	private String global_node;//服务器
	
	// One client for the whole activity; its pooling connection manager lets several worker
	// threads execute requests at once, and its cookie store holds the login session that zhAction
	// hands on.
	private HttpClient httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
	// Shared by every request method and replaced on each call, so a worker thread that dismisses
	// the field dismisses whichever dialog is newest at that moment.
	private ProgressDialog progressDialog;
	
	// Time of the last back press that showed the exit hint; it starts at zero, so the first press
	// always shows the hint.
	private long mExitTime;
	
	// Codes 1 to 4 and 10 to 12 go to handler, the doGet and doPost codes to handlers passed in by
	// callers, and the Sync codes to kcbHandler in syncKCB.
	protected static final int CHANGE_YZM = 1;
	protected static final int Error_YZM = 2;
	protected static final int Login_OK = 3;
	protected static final int Login_Error = 4;
	protected static final int Error_Info = 10;
	protected static final int Set_Image = 11;
	protected static final int Set_Info = 12;
	protected static final int doGet_OK = 13;
	protected static final int doGet_Error = 14;
	protected static final int doPost_OK = 15;
	protected static final int doPost_Error = 16;
	protected static final int Sync_OK = 20;
	protected static final int Sync_Error = 21;
	
	//设置两个最外层局部View
	View layout_main = null;
	// Both roots are inflated once and kept, so switching with setContentView reuses the same view
	// objects and the login fields keep their text.
	View layout_login = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置全局界面
		LayoutInflater inflater = getLayoutInflater();
		layout_main = inflater.inflate(R.layout.activity_main, null);
		layout_login = inflater.inflate(R.layout.logining, null);
		
		// Only layout_main is attached now, so the lookups below resolve login-form views; profile
		// views are looked up later in Logined, after the switch.
		setContentView(layout_main);
		
		//绑定控件
		xuehao = (EditText)findViewById(R.id.editText2_main);//绑定学号框
		
		mima = (EditText)findViewById(R.id.editText1_main);//绑定密码框
		
		vCode = (EditText)findViewById(R.id.editText3_main);//绑定验证码框
		
		jzID = (CheckBox)findViewById(R.id.checkBox1_main);//绑定记住学号复选框
		
		jzMM = (CheckBox)findViewById(R.id.checkBox2_main);//绑定记住密码复选框
		
		yzm_image = (ImageView)findViewById(R.id.imageView1_main);//获取ImageView的id
	
		Login = (Button)findViewById(R.id.button1_main);//获取登陆按钮的ID
		
		Logout = (Button)findViewById(R.id.button2_main);//获取注销按钮的ID

        // Config holds the ID and password written by login_Clicked; an empty string means not
        // remembered.
        SharedPreferences config = getSharedPreferences("Config",Context.MODE_PRIVATE);
        
        global_xh = config.getString("xuehao", "");
        global_mm = config.getString("mima", "");
        // Starts with the same host as spinner position 3 and onNothingSelected, passed through
        // GlobalVariable.server like every host choice.
        global_node = GlobalVariable.server("202.194.188.17");
        
        xuehao.setText(global_xh);//填充学号框
		mima.setText(global_mm);//填充密码框
		            
        // Restores the checkbox state login_Clicked saved: a stored password implies a stored ID,
        // so both boxes are ticked, while an ID alone ticks only the ID box.
        if(global_xh.length()!=0 && global_mm.length()!=0)
        {
        	jzID.setChecked(true);
        	jzMM.setChecked(true);
        }
        else if(global_xh.length()!=0)
        {
        	jzID.setChecked(true);
        }
        
        //绑定消息句柄
        handler = new Handler(){
			@SuppressLint("ShowToast")
			@Override
			public void handleMessage(Message msg){
				// A new captcha re-enables input and login; Error_YZM below disables them, so no
				// login can be sent without a loaded image.
				if(msg.what == CHANGE_YZM){
					yzm_image.setImageBitmap((Bitmap)msg.obj);//设置位图
					vCode.setText("");
					yzm_image.setClickable(true);
					vCode.setEnabled(true);
					Login.setEnabled(true);
				}else if(msg.what == Error_YZM){
					Toast.makeText(MainActivity.this,"获得验证码错误",Toast.LENGTH_LONG).show();
					vCode.setText("");
					yzm_image.setClickable(false);
					vCode.setEnabled(false);
					Login.setEnabled(false);
				}else if(msg.what == Login_OK){
					Toast.makeText(MainActivity.this,"登陆成功",Toast.LENGTH_SHORT).show();
					// The layout switch must come before Logined, whose findViewById calls search
					// the current content view.
					setContentView(layout_login);
					Logined();
				}else if(msg.what == Login_Error){
					Toast.makeText(MainActivity.this,"信息错误，请重试！",Toast.LENGTH_LONG).show();
					
					vCode.setText("");
					// Clicking the captcha image runs ButtonListen, which calls getYZM and loads a
					// fresh image for the retry.
					yzm_image.performClick();
				}else if(msg.what == Set_Image){
					Bitmap userBitmap = (Bitmap)msg.obj;
					imageView.setImageBitmap(userBitmap);
					// The photo is also saved as UserImage.png in private storage at PNG quality
					// 100; a write failure is only logged and the image stays shown.
					try{
						//将头像写入手机存储
						FileOutputStream fout = openFileOutput("UserImage.png", Context.MODE_PRIVATE);
						BufferedOutputStream bos = new BufferedOutputStream(fout);
						userBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bos.flush();
						bos.close();
						fout.flush();
						fout.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}else if(msg.what == Set_Info){
					String info = (String)msg.obj;
					// The name is the first run of CJK characters in the range 一 to 龥 that follows
					// a td with width 275, a line break and optional tabs; the dots match either
					// quote character.
					String checkString = "<td width=.275.>\r\n\t*([一-龥]{1,})";
					Pattern pattern = Pattern.compile(checkString);
					Matcher matcher = pattern.matcher(info);
					SharedPreferences pf = getSharedPreferences("Config", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pf.edit();
					if(matcher.find()){
						nameTextView.setText("姓名："+matcher.group(1));
						editor.putString("姓名", matcher.group(1));
					}
					
					// Department, class and major share one shape: the label with a non-breaking
					// space, the closing cell, then the text of the next left-aligned cell,
					// trimmed for display.
					matcher = Pattern.compile("系所:&nbsp;\r\n\t*</td>[\r\n\t*]*<td.align=.left..width=.275.>[\r\n\t*]*([^</td>]*)").matcher(info);
					if(matcher.find()){
						schoolTextView.setText("院系："+matcher.group(1).trim());
						editor.putString("院系", matcher.group(1));
					}
					// Only name and department are stored in Config; class and major are shown but
					// not saved.
					editor.commit();
					matcher = Pattern.compile("班级:&nbsp;\r\n\t*</td>[\r\n\t*]*<td.align=.left..width=.275.>[\r\n\t*]*([^</td>]*)").matcher(info);
					if(matcher.find()){
						classTextView.setText("班级："+matcher.group(1).trim());
					}
					
					matcher = Pattern.compile("专业:&nbsp;\r\n\t*</td>[\r\n\t*]*<td.align=.left..width=.275.>[\r\n\t*]*([^</td>]*)").matcher(info);
					if(matcher.find()){
						majorTextView.setText("专业："+matcher.group(1).trim());
					}
				}else if(msg.what == Error_Info){
					Toast.makeText(MainActivity.this, "获取信息失败，请重试或反馈。", Toast.LENGTH_LONG).show();
					// Any failure to load the photo or profile ends the process rather than
					// leaving a half-filled page.
					System.exit(0);
				}
			}
		};
		
		jzMM.setOnClickListener(new ButtonListen());
		jzID.setOnClickListener(new ButtonListen());
		Login.setOnClickListener(new ButtonListen());
		Logout.setOnClickListener(new ButtonListen());
		yzm_image.setOnClickListener(new ButtonListen());
			
		spinner = (Spinner) findViewById(R.id.spinner1);
		//将可选内容与ArrayAdapter连接上
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, node);
		//设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Maps the spinner position to a host and at once fetches a captcha from it.
				// Android also reports the initially selected item, and that call is what loads
				// the first captcha after onCreate.
				switch(position){
					case 0: global_node = "202.194.188.23";break;
					case 1:	global_node = "202.194.188.21";break;
					case 2: global_node = "202.194.188.19";break;
					case 3:	global_node = "202.194.188.17";break;
				}
				global_node = GlobalVariable.server(global_node);
				parent.setVisibility(View.VISIBLE);
				getYZM(handler);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Falls back to the same host onCreate starts with.
				global_node = GlobalVariable.server("202.194.188.17");
			}
			
		});
			
	}
	
	
	// Fills the profile page after a successful login. The photo request runs first; if it fails,
	// Error_Info is sent and the thread returns without asking for the profile. The profile HTML
	// then goes to Set_Info for regex parsing on the UI thread, and the dialog is dismissed after
	// both requests.
	public void Logined(){
		//绑定控件
		imageView = (ImageView)findViewById(R.id.imageView1);
		nameTextView = (TextView)findViewById(R.id.textView1);
		idTextView = (TextView)findViewById(R.id.textView2);
		schoolTextView = (TextView)findViewById(R.id.textView3);
		classTextView = (TextView)findViewById(R.id.textView4);
		majorTextView = (TextView)findViewById(R.id.textView5);
		idTextView.setText("学号："+global_xh);
		
		//请求信息
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("登录中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		new Thread(){

			@Override
			public void run() {
				//获取图像
				String imgUrl = "http://"+ global_node +"/xjInfoAction.do?oper=img";
				HttpGet imgGet = new HttpGet(imgUrl);
				
				HttpResponse imgResponse;
				try{
					imgResponse = httpClient.execute(imgGet);
					// Any status other than 200 is treated like an exception, and Error_Info exits
					// the app.
					if(imgResponse.getStatusLine().getStatusCode()==200){
						byte[] img_byte = EntityUtils.toByteArray(imgResponse.getEntity());
						Bitmap img_bmp = BitmapFactory.decodeByteArray(img_byte, 0, img_byte.length);
						
						Message message = new Message();
						message.what = Set_Image;
						message.obj = img_bmp;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = Error_Info;
						handler.sendMessage(message);
						return;
					}
				}catch(Exception e){
					e.printStackTrace();
					Message message = new Message();
					message.what = Error_Info;
					handler.sendMessage(message);
					return;
				}
				
				//获取基本信息
				imgUrl = "http://"+ global_node +"/xjInfoAction.do?oper=xjxx";
				HttpGet infoGet = new HttpGet(imgUrl);
				try{
					imgResponse = httpClient.execute(infoGet);
					if(imgResponse.getStatusLine().getStatusCode()==200){
						String info = EntityUtils.toString(imgResponse.getEntity());
						Message message = new Message();
						message.what = Set_Info;
						message.obj = info;
						handler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = Error_Info;
						handler.sendMessage(message);
					}
				}catch(Exception e){
					Message message = new Message();
					message.what = Error_Info;
					handler.sendMessage(message);
				}
				
				progressDialog.dismiss();
			}
			
		}.start();
		
		//注销按钮
		Button wrapoutButton = (Button)findViewById(R.id.button4);
		wrapoutButton.setOnClickListener(new ButtonListen());
	}
	
	
	// Requests the captcha image from the current node and delivers it as CHANGE_YZM or Error_YZM
	// to the given handler. The timeouts are set on the shared client first, so this and every
	// later request waits at most 3000 ms to connect and 5000 ms for data.
	public void getYZM(final Handler handler){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("通信中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		new Thread(){
			public void run(){
				
				String vCode_url = "http://"+ global_node +"/validateCodeAction.do";//验证码地址
				HttpGet httpRequest = new HttpGet(vCode_url);//创建一个httpget对象	
				
				httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
				httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
				
				
				try{
					HttpResponse httpResponse = httpClient.execute(httpRequest);//获得响应
					if(httpResponse.getStatusLine().getStatusCode()==200){
						
						byte[] result = EntityUtils.toByteArray(httpResponse.getEntity());
						
						Bitmap bitmap = BitmapFactory.decodeByteArray(result,0,result.length);//转化为位图
						
						Message msg = new Message();//创建一个msg对象
						msg.what = CHANGE_YZM;//填充消息
						msg.obj = bitmap;//位图放入消息
						handler.sendMessage(msg);//发送消息
					}else{
						Message msg = new Message();//创建一个msg对象
						msg.what = Error_YZM;//填充消息
						handler.sendMessage(msg);//发送消息
					}
				}catch(IOException e){
					Message msg = new Message();//创建一个msg对象
					msg.what = Error_YZM;//填充消息
					handler.sendMessage(msg);//发送消息
					e.printStackTrace();
				}
				progressDialog.dismiss();
			}
		}.start();
	}
	
	
	//同步课程表
	public void syncKCB(View view){
		// Fetches two pages in order on one thread: the full course list, saved as
		// ClassSheet.html, then the timetable, saved as kechengbiao.html. Only a successful write
		// of the second sends Sync_OK, which runs ganKCB on the UI thread; a non-200 status sends
		// nothing.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("同步中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		//首次同步标志设置
		SharedPreferences config = getSharedPreferences("Config",Context.MODE_PRIVATE);
        SharedPreferences.Editor config_editor = config.edit();
        // The FirstSyncKCB flag is cleared as soon as a sync starts, before any request succeeds.
        config_editor.putBoolean("FirstSyncKCB", false);
        config_editor.commit();
        
        Handler kcbHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
					case Sync_OK:ganKCB();break;
					// Anything other than Sync_OK, including Sync_Error from either request, shows
					// the failure toast, so two failures show it twice.
					default:Toast.makeText(MainActivity.this, "未知错误，同步失败\n请重试或反馈~", Toast.LENGTH_SHORT).show();break;
				}
			}
        };
        
		new Thread(){
			public void run(){
				String url = "http://"+ global_node+"/syglSyxkAction.do?&oper=xsxkKcbAll";
				
				Message msg = new Message();
				
				try{
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					if(httpResponse.getStatusLine().getStatusCode()==200){
						String result = EntityUtils.toString(httpResponse.getEntity());
						Pattern pattern = Pattern.compile("<link href=\"/css/newcss/project.css\" rel=\"stylesheet\" type=\"text/css\">");
						// The server's stylesheet link is replaced with one to a bundled asset, so
						// the saved page can be styled when loaded from local storage.
						result = pattern.matcher(result).replaceAll("<link href=\"file:///android_asset/webframeStyle.css\" rel=\"stylesheet\" type=\"text/css\">");
						try{
							FileOutputStream fout = openFileOutput("ClassSheet.html", Context.MODE_PRIVATE);
							byte[] bytes = result.getBytes();
							fout.write(bytes);
							fout.close();
						}catch(Exception e){
							e.printStackTrace();
							msg.what = Sync_Error;
							kcbHandler.sendMessage(msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					msg.what = Sync_Error;
					kcbHandler.sendMessage(msg);
				}

				// A fresh Message is needed because one already sent to kcbHandler must not be
				// sent again.
				msg = new Message();
				url = "http://"+ global_node +"/xkAction.do?actionType=6";
				
				try{
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					if(httpResponse.getStatusLine().getStatusCode()==200){
						String result = EntityUtils.toString(httpResponse.getEntity());
						try{
							FileOutputStream fout = openFileOutput("kechengbiao.html", Context.MODE_PRIVATE);
							byte[] bytes = result.getBytes();
							fout.write(bytes);
							fout.close();
							msg.what = Sync_OK;
							kcbHandler.sendMessage(msg);
						}catch(Exception e){
							e.printStackTrace();
							msg.what = Sync_Error;
							kcbHandler.sendMessage(msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					msg.what = Sync_Error;
					kcbHandler.sendMessage(msg);
				}
				progressDialog.dismiss();
			}
		}.start();
		
		
	}
	
	//解析课程表
	public void ganKCB(){
		
		// Parses kechengbiao.html into per-weekday JSON and stores it; it runs on the UI thread,
		// and the dialog cannot be cancelled by the user.
		ProgressDialog pg = new ProgressDialog(this);
		pg.setIcon(R.drawable.ic_launcher);
		pg.setTitle("课表同步");
		pg.setMessage("正在卖力的解析中...");
		pg.setCancelable(false);
		pg.show();
		//读取文件，导入解析
		String html = "";
		
		try{
			FileInputStream htmlread = openFileInput("kechengbiao.html");
			int length = htmlread.available();
			byte[] buffer = new byte[length];
			htmlread.read(buffer);
			htmlread.close();
			// The bytes are decoded as UTF-8; if reading fails, html stays empty, which yields no
			// #user tables and the failure toast below.
			html = EncodingUtils.getString(buffer, "utf-8");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//去掉所有的空格
		html = html.replaceAll("&nbsp;", "");
		
		Document document = Jsoup.parse(html);
		// Elements with id user; the second one, at index 1, holds the timetable rows, which carry
		// the class odd.
		Elements table = document.select("#user");
		int totalTable = table.size(); 
		if(totalTable<2){
			Toast.makeText(this, "未知错误，课程表解析失败！", Toast.LENGTH_SHORT).show();
			pg.dismiss();
			return;
		}
		Elements trs = table.get(1).select(".odd");
		
		//下面的值是偶数页
		//第0个不用
		String[] even = {"","",
						 "","",
						 "","","",""};
		//下面的值是奇数页
		String[] odd = {"","",
						"","",
						"","","",""};
		
		// even and odd hold, at indexes 1 to 7 (the weekday), concatenated JSON object strings,
		// and index 0 is never written. Rows marked 单周 are appended to even, rows marked 双周 to
		// odd, and all others to both.
		JSONObject sumJie;
		JSONObject subJie = new JSONObject();
		JSONObject subBack = new JSONObject();
		Elements tds;
		int xqInt;
		String xqString;
		// These live outside the loop because a short row of fewer than 11 cells carries only
		// period, week, weekday and place, and takes course name, teacher, type and credit from
		// the last full row before it.
		String kmString = null;
		String jsString = null;
		String sxString = null;
		String xfString = null;
		String ddString;
		String jcString;
		String odd_even;
		
		//遍历所有课程表数据
		for(int i = 1;i<=trs.size();i++){
			tds = trs.get(i-1).select("td");
			try {
				// Full rows read period, name, teacher, type, credit, place, weekday and week from
				// cells 13, 2, 7, 5, 4, 17, 12 and 11; short rows read period, week, weekday and
				// place from cells 2, 0, 1 and 6.
				if(tds.size()<11){
					jcString = tds.get(2).html();//节次
					odd_even = tds.get(0).html();//单双周
					xqString = tds.get(1).html();//星期
					ddString = tds.get(6).html();//地点
				}else{
					jcString = tds.get(13).html();//节次
					kmString = tds.get(2).html();//课程名
					jsString = tds.get(7).html();//教师
					sxString = tds.get(5).html();//属性
					xfString = tds.get(4).html();//学分
					ddString = tds.get(17).html();
					xqString = tds.get(12).html();
					odd_even = tds.get(11).html();
				}
					// The period key comes from the first digit found in the 节次 cell, checked in
					// the order 1, 3, 5, 9. For example "3" gives "3~4节", and a cell with none of
					// them leaves sumJie as "{}".
					sumJie = new JSONObject();
					if(jcString.contains("1")){
						subJie.put("科目",kmString);
						subJie.put("教师",jsString);
						subJie.put("属性",sxString);
						subJie.put("学分",xfString);
						subJie.put("地点",ddString);
						sumJie.put("1~2节",subJie);
					}else if(jcString.contains("3")){
						subJie.put("科目",kmString);
						subJie.put("教师",jsString);
						subJie.put("属性",sxString);
						subJie.put("学分",xfString);
						subJie.put("地点",ddString);
						sumJie.put("3~4节",subJie);
					}else if(jcString.contains("5")){
						subJie.put("科目",kmString);
						subJie.put("教师",jsString);
						subJie.put("属性",sxString);
						subJie.put("学分",xfString);
						subJie.put("地点",ddString);
						sumJie.put("5~7节",subJie);
					}else if(jcString.contains("9")){
						subJie.put("科目",kmString);
						subJie.put("教师",jsString);
						subJie.put("属性",sxString);
						subJie.put("学分",xfString);
						subJie.put("地点",ddString);
						sumJie.put("9~11节",subJie);
					}
				
					//再判断xqString周几

					xqInt = Integer.valueOf(xqString);
					// Integer.valueOf throws for a non-numeric weekday, and the catch below skips
					// that row; a number outside 1 to 7 matches no case, and the row is dropped.
					switch(xqInt){
						case 1:
							if(odd_even.contains("单周"))
								even[xqInt] += sumJie;
								else if(odd_even.contains("双周"))
								odd[xqInt] += sumJie;
								else{
									even[xqInt] += sumJie;
									odd[xqInt] += sumJie;
								}
							break;
						case 2:
							if(odd_even.contains("单周"))
								even[xqInt] += sumJie;
								else if(odd_even.contains("双周"))
								odd[xqInt] += sumJie;
								else{
									even[xqInt] += sumJie;
									odd[xqInt] += sumJie;
								}
							break;
						case 3:
							if(odd_even.contains("单周"))
								even[xqInt] += sumJie;
								else if(odd_even.contains("双周"))
								odd[xqInt] += sumJie;
								else{
									even[xqInt] += sumJie;
									odd[xqInt] += sumJie;
								}
							break;
							case 4:
								if(odd_even.contains("单周"))
									even[xqInt] += sumJie;
									else if(odd_even.contains("双周"))
									odd[xqInt] += sumJie;
									else{
										even[xqInt] += sumJie;
										odd[xqInt] += sumJie;
									}
							break;
						case 5:
							if(odd_even.contains("单周"))
								even[xqInt] += sumJie;
								else if(odd_even.contains("双周"))
								odd[xqInt] += sumJie;
								else{
									even[xqInt] += sumJie;
									odd[xqInt] += sumJie;
								}
							break;
						case 6:
							if(odd_even.contains("单周"))
								even[xqInt] += sumJie;
								else if(odd_even.contains("双周"))
								odd[xqInt] += sumJie;
								else{
									even[xqInt] += sumJie;
									odd[xqInt] += sumJie;
								}
							break;
						case 7:
							if(odd_even.contains("单周"))
								even[xqInt] += sumJie;
								else if(odd_even.contains("双周"))
								odd[xqInt] += sumJie;
								else{
									even[xqInt] += sumJie;
									odd[xqInt] += sumJie;
								}
							break;
					}
			}catch(Exception e){
				// Any exception, such as a missing cell index, skips only that row.
				Log.d("Fuck", "出错啦~");
			}
		}
		
		//初始化对应的偶数页和奇数页SharedPreferences
		SharedPreferences pf_even = getSharedPreferences("classsheet_even",Context.MODE_PRIVATE);
		SharedPreferences pf_odd = getSharedPreferences("classsheet_odd",Context.MODE_PRIVATE);
		
		//按星期分别存入偶数页和奇数页
		SharedPreferences.Editor editor_even = pf_even.edit();
		SharedPreferences.Editor editor_odd = pf_odd.edit();
		String temp;
		// Each day string is a run like {"1~2节":{…}}{"3~4节":{…}}; replacing every "}{" with ","
		// merges it into one object, {"1~2节":{…},"3~4节":{…}}. Days of 3 characters or fewer, such
		// as empty or a single "{}", are not written, so keys 周1 to 周7 exist only for days with
		// data.
		for(int i = 1;i <= 7;i++){
			
			if(even[i].length() > 3){
				temp = even[i].replaceAll("\\}\\{", ",");
				editor_even.putString("周"+i, temp);
			}
			
			if(odd[i].length() > 3){
				temp = odd[i].replaceAll("\\}\\{", ",");
				editor_odd.putString("周"+i, temp);
			}

		}
		editor_even.commit();
		editor_odd.commit();
		
		pg.dismiss();
		// The toast asks for a restart; nothing here reloads screens that read these preferences.
		Toast.makeText(this, "解析完成，请重启软件！", Toast.LENGTH_SHORT).show();

	}
	
	// Hands the client's cookie store to GlobalVariable.setCookie, then opens URPBrowser with the
	// page address and node as extras. The button id picks the page, and an id not listed starts
	// nothing.
	public void zhAction(View view){
		
		CookieStore cookies = ((AbstractHttpClient)httpClient).getCookieStore();
		GlobalVariable.setCookie(cookies);
		
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, URPBrowser.class);
		switch(view.getId()){
		case R.id.button_qbcj:	intent.putExtra("address", "http://"+ global_node +"/gradeLnAllAction.do?type=ln&oper=qb");
								intent.putExtra("node", global_node);
								startActivity(intent);
								break;
		case R.id.button_xjxx:	intent.putExtra("address", "http://"+ global_node +"/xjInfoAction.do?oper=xjxx");
								intent.putExtra("node", global_node);
								startActivity(intent);
								break;
		case R.id.button_xggrxx:intent.putExtra("address", "http://"+ global_node +"/userInfo.jsp");
								intent.putExtra("node", global_node);
								startActivity(intent);
								break;
		case R.id.button_xgdlmm:intent.putExtra("address", "http://"+ global_node +"/modifyPassWordAction.do?oper=xgmm");
								intent.putExtra("node", global_node);
								startActivity(intent);
								break;
		case R.id.button_wsxk:	intent.putExtra("address", "http://"+ global_node + "/xkAction.do");
								intent.putExtra("node", global_node);
								startActivity(intent);
								break;
		case R.id.button_ksbm:	intent.putExtra("address", "http://"+ global_node + "/kwBmAction.do?oper=getKsList");
								intent.putExtra("node", global_node);
								startActivity(intent);
								break;
		}

	}
	
	// Fetches the failed-grades page through doGet. On success two regexes strip cells before the
	// HTML goes to ResultShow as the result extra: the first removes from a td with height 23 to
	// the last </td> on that line, the second a td with width 20 through a </td> up to two lines
	// later.
	public void bjgcjAction(View view){
		System.out.println("进来啦进来啦");
		Handler bjgcjHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(msg.what == doGet_OK){
					//提取表格部分
					String result = (String)msg.obj;
					Pattern pattern = Pattern.compile("<td.height=\"23\".*</td>");
					result = pattern.matcher(result).replaceAll("");
					pattern = Pattern.compile("<td.width=\"20\".*[\r\n\t]*.*[\r\n\t]*.*</td>");
					result = pattern.matcher(result).replaceAll("");
					
					/**
					 * 表格处理
					 */
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, ResultShow.class);
					intent.putExtra("result", result);
					startActivity(intent);
				}else if(msg.what == doGet_Error)
					Toast.makeText(MainActivity.this, "::>_<:: 查询失败\r\n请重试或先评教！", Toast.LENGTH_SHORT).show();
			}
		};
		doGet(bjgcjHandler, "http://"+ global_node +"/gradeLnAllAction.do?type=ln&oper=bjg");
	}
	
	
	// Same flow for the current-term grades page, passing the HTML unchanged.
	public void bxqcjAction(View view){
		Handler bxqcjHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(msg.what == doGet_OK){
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, ResultShow.class);
					intent.putExtra("result", (String)msg.obj);
					startActivity(intent);
				}else if(msg.what == doGet_Error)
					Toast.makeText(MainActivity.this, "::>_<:: 查询失败\r\n请重试或先评教！", Toast.LENGTH_SHORT).show();
			}
		};
		
		doGet(bxqcjHandler, "http://"+ global_node +"/bxqcjcxAction.do");
	}
	public void pjAction(View view){
		Toast.makeText(MainActivity.this, "未开放...", Toast.LENGTH_SHORT).show();
	}
	
	
	// Runs one GET on a worker thread and reports to the caller's handler: doGet_OK with the body
	// as a String, or doGet_Error for a non-200 status or any exception. The body is read before
	// sending, so the handler only gets a finished String.
	public void doGet(final Handler resultHandler,final String urlString){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("通信中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		new Thread(){
			public void run(){

				HttpGet httpGet = new HttpGet(urlString);
				try{
					HttpResponse httpResponse = httpClient.execute(httpGet);
					if(httpResponse.getStatusLine().getStatusCode()==200){
						Message message = new Message();
						message.what = doGet_OK;
						message.obj = EntityUtils.toString(httpResponse.getEntity());
						resultHandler.sendMessage(message);
						progressDialog.dismiss();
					}else{
						Message message = new Message();
						message.what = doGet_Error;
						resultHandler.sendMessage(message);
						progressDialog.dismiss();
					}

				}catch(Exception e){
					e.printStackTrace();
					Message message = new Message();
					message.what = doGet_Error;
					resultHandler.sendMessage(message);
					progressDialog.dismiss();
				}
			}
		}.start();
	}
	
	
	
	// Same contract as doGet with the doPost codes; the caller builds the entity, and the dialog
	// is dismissed once after either outcome.
	public void doPost(final Handler resultHandler,final String urlString,final HttpEntity httpEntity){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("通信中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		new Thread(){
			public void run(){

				HttpPost httpPost = new HttpPost(urlString);
				httpPost.setEntity(httpEntity);
				
				try{
				
					HttpResponse httpResponse = httpClient.execute(httpPost);
					if(httpResponse.getStatusLine().getStatusCode()==200){
						Message message = new Message();
						message.what = doPost_OK;
						message.obj = EntityUtils.toString(httpResponse.getEntity());
						resultHandler.sendMessage(message);
					}else{
						Message message = new Message();
						message.what = doPost_Error;
						resultHandler.sendMessage(message);
					}

				}catch(Exception e){
					e.printStackTrace();
					Message message = new Message();
					message.what = doPost_Error;
					resultHandler.sendMessage(message);
				}
				progressDialog.dismiss();
			}
		}.start();
	}
	
	
	
	/**
	 * 登陆
	 */
	public void login_Clicked(){
		
		// Checks run in the order ID, password, captcha, and the first failure returns with a
		// toast; the ID needs at least 10 characters and the captcha exactly 4. The globals are
		// set before the captcha check, so a bad captcha still updates them.
		final String yzm = vCode.getText().toString();//验证码
		if(xuehao.getText().toString().length()<10){
			Toast.makeText(MainActivity.this,"学号格式错误",Toast.LENGTH_SHORT).show();
			return;
		}
		if(mima.getText().toString().length()==0 || mima.getText().toString() == null){
			Toast.makeText(MainActivity.this,"密码格式错误",Toast.LENGTH_SHORT).show();
			return;
		}
		global_xh = xuehao.getText().toString();
		global_mm = mima.getText().toString();

		
		
		if(yzm.length()!=4){
			Toast.makeText(MainActivity.this,"验证码格式错误",Toast.LENGTH_SHORT).show();
			return;
		}
		
		//记住密码处理
    	SharedPreferences config = getSharedPreferences("Config",Context.MODE_PRIVATE);
	    SharedPreferences.Editor config_editor = config.edit();
	    // Preferences are written before the request, so what is remembered does not depend on
	    // login success; an unticked box stores an empty string, which onCreate reads as not
	    // remembered.
	    if(jzMM.isChecked()==true)
	    {
	    	config_editor.putString("mima", global_mm);
	    }
	    else
	    {
	    	config_editor.putString("mima", "");
	    }
	    if(jzID.isChecked()==true)
	    {
	    	config_editor.putString("xuehao", global_xh);
	    }
	    else
	    {
	    	config_editor.putString("xuehao", "");
	    }
	    config_editor.commit();
	    
    	progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("登录中...");
		progressDialog.setCancelable(true);
		progressDialog.show();
		// Captured in a final local, so this thread dismisses its own dialog even if another call
		// has replaced progressDialog meanwhile.
		final ProgressDialog loginDialog = progressDialog;
		
		new Thread(){
			public void run(){
				
				String url = "http://"+global_node+"/loginAction.do";
			
				HttpPost httpPost = new HttpPost(url);
				
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				paramsList.add(new BasicNameValuePair("zjh",global_xh));
				paramsList.add(new BasicNameValuePair("mm",global_mm));
				paramsList.add(new BasicNameValuePair("v_yzm",yzm));
				
				try {
					// Fields are URL-encoded in GB2312, so Chinese input is sent in that charset.
					HttpEntity entity = new UrlEncodedFormEntity(paramsList,"gb2312");
					
					httpPost.setEntity(entity);
					
					HttpResponse httpResponse = httpClient.execute(httpPost);
					// These timeouts are set after the request, so they take effect only for later
					// requests on the shared client.
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
					
					if(httpResponse.getStatusLine().getStatusCode()==200){
						String result = EntityUtils.toString(httpResponse.getEntity());
						// A 200 response counts as a login only if the page contains 学分制综合教务;
						// otherwise Login_Error refreshes the captcha for a retry.
						if(result.indexOf("学分制综合教务")!=-1){
							Message msg = new Message();//创建一个msg对象
							msg.what = Login_OK;
							handler.sendMessage(msg);//发送消息
						}else{
							Message msg = new Message();//创建一个msg对象
							msg.what = Login_Error;//填充消息
							handler.sendMessage(msg);//发送消息
						}
					}else{
						Message msg = new Message();//创建一个msg对象
						msg.what = Login_Error;//填充消息
						handler.sendMessage(msg);//发送消息
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = Login_Error;
					handler.sendMessage(msg);
				}
				loginDialog.dismiss();
			}
		}.start();
	
	}
	
	
	// Sends the logout request on a worker thread and ignores its outcome, consuming the body so
	// the pooled connection is released. With style true it then finishes the activity; with false
	// it fetches a new captcha on the UI thread, because getYZM creates a dialog.
	public void logout_do(final boolean style){

		new Thread(){
			public void run(){
				HttpGet httpGet = new HttpGet("http://"+ global_node +"/logout.do");
				try{
					EntityUtils.consume(httpClient.execute(httpGet).getEntity());
				}catch(Exception e){
					e.printStackTrace();
				}
				if(style==true)
					finish();
				else
					runOnUiThread(new Runnable(){
						public void run(){
							getYZM(handler);
						}
					});
			}
		}.start();
	}
	
	
	//内部监听类。在内部响应监听事件
	class ButtonListen implements View.OnClickListener{
		/**
		 * One listener class serves every button, checkbox and the captcha image, dispatching on
		 * the view id; onCreate and Logined attach a new instance per view.
		 */
		@Override
		public void onClick(View v){
			switch(v.getId()){
				
				// Closes the activity without a server logout, unlike the back-key path.
				case R.id.button2_main:				
					finish();break;
					
				case R.id.button1_main: 				
					login_Clicked();break;
					
				// These two cases keep a remembered password implying a remembered ID: ticking
				// password also ticks ID, and unticking ID also unticks password.
				case R.id.checkBox2_main: 			
					if(jzMM.isChecked()==true)
						jzID.setChecked(true);break;
					
				case R.id.imageView1_main: 	
					getYZM(handler);break;
					
				case R.id.checkBox1_main: 	
					if(jzID.isChecked()==false)
						jzMM.setChecked(false);break;
				
				// Logs out in the background and returns to the login layout at once; the new
				// captcha arrives later through handler.
				case R.id.button4:
					logout_do(false);
					setContentView(layout_main);break;
					
			}
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean flag = true;
		// Back needs two presses within 2000 ms. A first press at 10000 ms shows the hint and
		// stores the time; a press at 11500 ms (1500 later) logs out and finishes, while one at
		// 12500 ms shows the hint again. Back is always consumed, so the default back action never
		// runs.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(System.currentTimeMillis()-mExitTime>2000){
				Toast.makeText(this, "再按返回主页",Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			}else{
				logout_do(true);	
			}
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
}
