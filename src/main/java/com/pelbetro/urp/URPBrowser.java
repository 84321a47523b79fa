package com.pelbetro.urp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class URPBrowser extends Activity {
	private WebView webView;
	private String global_node;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView or Android throws; FEATURE_PROGRESS
		// enables the title-bar progress that setProgress drives below.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.resultshow);
		Intent intent = this.getIntent();
		// Precondition: the starting Intent must carry extras, otherwise bundle is null and the
		// next line throws.
		Bundle bundle = intent.getExtras();
		String urlString = bundle.getString("address");
		global_node = bundle.getString("node");

		webView = (WebView) findViewById(R.id.webView1);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().supportMultipleWindows();
		// 100 means 100 percent, so pages open unscaled rather than fitted to the screen.
		webView.setInitialScale(100);

		final Activity browser = this;
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activity和Webview根据加载程度决定进度条的进度大小
				// 当加载到100%的时候 进度条自动消失
				browser.setTitle("Loading...");
				// Window progress runs from 0 to 10000 while WebView reports 0 to 100, hence the
				// factor; for example 45 becomes 4500, and 100 becomes 10000, which hides the bar.
				browser.setProgress(progress * 100);
				if (progress == 100) {
					browser.setTitle(R.string.app_name);
				}
			}
		});

		// Even with no overrides, setting a WebViewClient keeps link navigation inside this
		// WebView instead of handing URLs to an external browser.
		WebViewClient cWebViewClient = new WebViewClient() {
		};
		webView.setWebViewClient(cWebViewClient);

		// set cookie
		List<Cookie> cookies = GlobalVariable.getCookie().getCookies();
		// With no cookies, the page loads without any session cookie copied over.
		if (!cookies.isEmpty()) {
			// override the cookie
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();

			// sync all the cookie in the httpclient
			for (Cookie cookie : cookies) {
				// Builds a Set-Cookie style string such as "name=value; domain=host"; path, expiry
				// and secure flags are not carried over.
				String cookieString = cookie.getName() + "="
						+ cookie.getValue() + "; domain=" + cookie.getDomain();
				cookieManager.setCookie("http://" + global_node, cookieString);
				CookieSyncManager.getInstance().sync();
			}
		}
		// Loaded only after the cookies are set, so the first request already carries the session.
		webView.loadUrl(urlString);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item id's tens digit equals its group id (1 to 5), and onOptionsItemSelected
		// matches these ids exactly, so both methods must change together. Submenus use ids 0 to
		// 4, and refresh and back use 5 and 6.
		super.onCreateOptionsMenu(menu);
		SubMenu submenu_mInfo = menu.addSubMenu(0, 0, 0, "个人管理");
		submenu_mInfo.setIcon(android.R.drawable.ic_menu_myplaces);
		submenu_mInfo.add(1, 10, 0, "学籍信息");
		submenu_mInfo.add(1, 11, 1, "个人信息");

		SubMenu submenu_courseSelection = menu.addSubMenu(0, 1, 1, "选课管理");
		submenu_courseSelection.setIcon(android.R.drawable.ic_menu_agenda);
		submenu_courseSelection.add(2, 20, 0, "选课公告");
		submenu_courseSelection.add(2, 21, 1, "网上选课");
		submenu_courseSelection.add(2, 22, 2, "选课结果");
		submenu_courseSelection.add(2, 23, 3, "退课");
		submenu_courseSelection.add(2, 24, 4, "无效选课结果");
		submenu_courseSelection.add(2, 25, 5, "本学期课表");
		submenu_courseSelection.add(2, 26, 6, "历年课表");
		submenu_courseSelection.add(2, 27, 7, "实验课选课");
		submenu_courseSelection.add(2, 28, 8, "本学期综合课表");
		submenu_courseSelection.add(2, 29, 9, "未选中、已删课");

		SubMenu submenu_examination = menu.addSubMenu(0, 2, 2, "考务管理");
		submenu_examination.setIcon(android.R.drawable.ic_menu_edit);
		submenu_examination.add(3, 30, 0, "考试安排");
		submenu_examination.add(3, 31, 1, "考试报名");
		submenu_examination.add(3, 32, 2, "考试成绩");

		SubMenu submenu_teaSo = menu.addSubMenu(0, 3, 5, "教学资源");
		submenu_teaSo.setIcon(android.R.drawable.ic_menu_today);
		submenu_teaSo.add(4, 40, 0, "教室课表");
		submenu_teaSo.add(4, 41, 1, "教师课表");
		submenu_teaSo.add(4, 42, 2, "班级课表");
		submenu_teaSo.add(4, 43, 3, "课程课表");
		submenu_teaSo.add(4, 44, 4, "自习教室");
		submenu_teaSo.add(4, 45, 5, "教室使用情况");

		SubMenu submenu_zongHeChaXun = menu.addSubMenu(0, 4, 6, "综合查询");
		submenu_zongHeChaXun.setIcon(android.R.drawable.ic_menu_search);
		submenu_zongHeChaXun.add(5, 50, 0, "全部及格成绩");
		submenu_zongHeChaXun.add(5, 51, 1, "课程属性成绩");
		submenu_zongHeChaXun.add(5, 52, 2, "方案成绩");
		submenu_zongHeChaXun.add(5, 53, 3, "指导性教学计划");

		// Order values 3 and 4 place refresh and back between the exam submenu (order 2) and the
		// resources submenu (order 5).
		menu.add(0, 5, 3, "刷新").setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, 6, 4, "返回").setIcon(android.R.drawable.ic_menu_revert);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 10:
			webView.loadUrl("http://" + global_node
					+ "/xjInfoAction.do?oper=xjxx");
			break;
		case 11:
			webView.loadUrl("http://" + global_node + "/userInfo.jsp");
			break;
		case 20:
			webView.loadUrl("http://" + global_node + "/ckgg.jsp?type=1");
			break;
		case 21:
			webView.loadUrl("http://" + global_node + "/xkAction.do");
			break;
		case 22:
			webView.loadUrl("http://" + global_node
					+ "/xkAction.do?actionType=6");
			break;
		case 23:
			webView.loadUrl("http://" + global_node
					+ "/xkAction.do?actionType=7");
			break;
		case 24:
			webView.loadUrl("http://" + global_node
					+ "/xkAction.do?actionType=16");
			break;
		// Loads the same URL as case 22.
		case 25:
			webView.loadUrl("http://" + global_node
					+ "/xkAction.do?actionType=6");
			break;
		case 26:
			webView.loadUrl("http://" + global_node + "/lnkbcxAction.do");
			break;
		case 27:
			webView.loadUrl("http://" + global_node
					+ "/syglSyxkAction.do?ejkch=&oper=goTosykcList");
			break;
		case 28:
			webView.loadUrl("http://" + global_node
					+ "/syglSyxkAction.do?&oper=xsxkKcbAll");
			break;
		case 29:
			webView.loadUrl("http://" + global_node
					+ "/syglSyxkAction.do?oper=syxkWcgAll");
			break;
		case 30:
			webView.loadUrl("http://" + global_node
					+ "/ksApCxAction.do?oper=getKsapXx");
			break;
		case 31:
			webView.loadUrl("http://" + global_node
					+ "/kwBmAction.do?oper=getKsList");
			break;
		case 32:
			webView.loadUrl("http://" + global_node
					+ "/cjSearchAction.do?oper=getKscjList");
			break;
		case 40:
			webView.loadUrl("http://" + global_node
					+ "/jskbcxAction.do?oper=jskb_lb");
			break;
		case 41:
			webView.loadUrl("http://" + global_node
					+ "/lskbcxAction.do?oper=lskb_lb");
			break;
		case 42:
			webView.loadUrl("http://" + global_node
					+ "/bjkbcxAction.do?oper=bjkb_lb");
			break;
		case 43:
			webView.loadUrl("http://" + global_node
					+ "/kckbcxAction.do?oper=kckb_lb");
			break;
		case 44:
			webView.loadUrl("http://" + global_node
					+ "/xszxcxAction.do?oper=xszxcx_lb");
			break;
		case 45:
			webView.loadUrl("http://" + global_node + "/jxlCxAction.do?oper=ori");
			break;
		case 50:
			webView.loadUrl("http://" + global_node
					+ "/gradeLnAllAction.do?type=ln&oper=qb");
			break;
		case 51:
			webView.loadUrl("http://" + global_node
					+ "/gradeLnAllAction.do?type=ln&oper=sx");
			break;
		case 52:
			webView.loadUrl("http://" + global_node
					+ "/gradeLnAllAction.do?type=ln&oper=fa");
			break;
		case 53:
			webView.loadUrl("http://" + global_node
					+ "/gradeLnAllAction.do?type=ln&oper=lnjhqk");
			break;
		case 5:
			// Reloads whatever page the WebView currently shows, including pages reached by links.
			webView.reload();
			break;
		case 6:
			this.finish();
			break;
		default:
			break;
		}
		// The superclass result is returned even for ids handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back goes to the previous WebView page while there is one. Otherwise it finishes the
		// activity. Any other key returns false without calling super.onKeyDown.
		if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			webView.goBack(); // goBack()表示返回webView的上一页面
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			handled = true;
		}
		return handled;
	}
}
