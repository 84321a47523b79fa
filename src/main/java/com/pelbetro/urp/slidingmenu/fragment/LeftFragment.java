/*
 * Builds the app's left sliding-menu panel. onCreateView sets up a Frontia social-share client and
 * the content it shares, inflates the menu layout, and makes this fragment the click listener for
 * each menu entry and the avatar. After a timetable sync it also fills in the saved avatar and
 * name. onClick dispatches on the clicked view's id, and most entries first check
 * GlobalVariable.getNetConnect(), showing a toast instead when offline. The library and news
 * entries open a two-button chooser dialog that passes a URL extra to MobileLibrary, while the
 * share and about entries first call showLeftView on the host activity's SlidingMenu.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.frontia.api.FrontiaSocialShare;
import com.baidu.frontia.api.FrontiaSocialShareContent;
import com.baidu.frontia.api.FrontiaSocialShareListener;
import com.pelbetro.urp.Feedback;
import com.pelbetro.urp.GlobalVariable;
import com.pelbetro.urp.MainActivity;
import com.pelbetro.urp.MenuSetting;
import com.pelbetro.urp.MobileLibrary;
import com.pelbetro.urp.R;
import com.pelbetro.urp.slidingmenu.view.SlidingMenu;
import com.pelbetro.urp.update.UpdateManager;
import com.pelbetro.urp.urpjw.URPzxsYZM;

@SuppressLint("ShowToast")
public class LeftFragment extends Fragment implements View.OnClickListener {
	/**
	 * Share client obtained and configured in onCreateView; the share menu entry uses it, so
	 * onClick relies on onCreateView having run.
	 */
	private FrontiaSocialShare mSocialShare;
	/**
	 * Share payload filled once in onCreateView and reused for every share from this fragment.
	 */
	private FrontiaSocialShareContent mImageContent = new FrontiaSocialShareContent();
	protected static final int CHANGE_YZM = 1;// 改变验证码
	protected static final int Error_YZM = 2;// 输出验证码有误提示
	/**
	 * "Config" preferences of the host activity; only the FirstSyncKCB flag and the stored name
	 * are read here.
	 */
	private SharedPreferences sp;
	/**
	 * Sliding menu of the host activity, looked up in onCreateView; the share and about entries
	 * call showLeftView on it.
	 */
	private SlidingMenu slidingMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Client ids and names are registered per media type, keyed by the MediaType's string
		// form.
		mSocialShare = Frontia.getSocialShare();
		mSocialShare.setContext(getActivity());
		mSocialShare.setClientId(
				FrontiaAuthorization.MediaType.SINAWEIBO.toString(),
				"YOUR_SINAWEIBO_APP_ID");
		mSocialShare.setClientId(FrontiaAuthorization.MediaType.QZONE.toString(),
				"YOUR_QQ_APP_ID");
		mSocialShare.setClientId(
				FrontiaAuthorization.MediaType.QQFRIEND.toString(),
				"YOUR_QQ_APP_ID");
		mSocialShare.setClientName(
				FrontiaAuthorization.MediaType.QQFRIEND.toString(),
				"曲园掌上教务");

		mSocialShare.setClientId(FrontiaAuthorization.MediaType.WEIXIN.toString(),"YOUR_WEIXIN_APP_ID");
		// 分享内容
		mImageContent.setTitle("曲园掌上教务");
		mImageContent
				.setContent("刚用了《曲园掌上教务》这软件，好强大的说~不仅能同步课表，选课、考试报名、查成绩、找自习室也可随时随地！快来下载吧！");
		mImageContent.setLinkUrl("http://jwc.qfnu.edu.cn/ydjw");
		mImageContent
				.setImageUri(Uri
						.parse("http://bcs.duapp.com/urp4android/二维码.png"));

		// Inflated without a parent, so no layout params from the container are applied; this view
		// becomes the fragment's root.
		View view = inflater.inflate(R.layout.left, null);

		TextView jwc = (TextView) view.findViewById(R.id.menu_jwc);
		jwc.setOnClickListener(this);

		TextView tsg = (TextView) view.findViewById(R.id.menu_tsg);
		tsg.setOnClickListener(this);

		TextView zxs = (TextView) view.findViewById(R.id.menu_zxs);
		zxs.setOnClickListener(this);

		TextView xykx = (TextView) view.findViewById(R.id.menu_xykx);
		xykx.setOnClickListener(this);

		TextView bdt = (TextView) view.findViewById(R.id.menu_bdt);
		bdt.setOnClickListener(this);

		TextView fmt = (TextView) view.findViewById(R.id.menu_fmt);
		fmt.setOnClickListener(this);

		TextView fx = (TextView) view.findViewById(R.id.menu_fx);
		fx.setOnClickListener(this);

		TextView about = (TextView) view.findViewById(R.id.menu_aboutus);
		about.setOnClickListener(this);

		// 用户头像
		ImageView img = (ImageView) view.findViewById(R.id.head_view);
		img.setOnClickListener(this);

		// Searched in the activity's view hierarchy rather than the inflated menu, so it is null
		// if the activity layout has no view with this id.
		slidingMenu = (SlidingMenu) getActivity().findViewById(R.id.slidingMenu);

		sp = getActivity().getSharedPreferences("Config", Context.MODE_PRIVATE);
		// FirstSyncKCB defaults to true, so on a fresh install (key absent) the default head image
		// is shown; only once the flag has been stored as false are the saved avatar file and name
		// loaded.
		if (sp.getBoolean("FirstSyncKCB", true) == false) {

			// 获取本地保存的头像
			Bitmap bm = BitmapFactory
					.decodeFile(getActivity().getFileStreamPath("UserImage.png").getPath());
			img.setImageBitmap(bm);

			TextView username = (TextView) view
					.findViewById(R.id.grade_textview);
			// Falls back to the "not logged in" text when no name has been stored.
			String tmp = sp.getString("姓名", "未登录");
			username.setText(tmp);
		} else {
			img.setImageResource(R.drawable.head_default);
		}

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {

		// Each case matches one view registered in onCreateView; the avatar id has no case, so its
		// taps fall through to default and do nothing.
		switch (v.getId()) {
		case R.id.menu_jwc:
			// 判断网络连接
			if (GlobalVariable.getNetConnect()) {
				Intent mIntent = new Intent(getActivity(), MainActivity.class);
				startActivity(mIntent);
			} else {
				Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.menu_tsg:
			if (GlobalVariable.getNetConnect()) {
				library();
			} else {
				Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.menu_zxs:
			if (GlobalVariable.getNetConnect()) {
				Intent zxsIntent = new Intent(getActivity(), URPzxsYZM.class);
				startActivity(zxsIntent);
			} else {
				Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.menu_xykx:
			if (GlobalVariable.getNetConnect()) {
				schoolNews();
			} else {
				Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.menu_bdt:
			// 挂件设置
			Intent settingIntent = new Intent(getActivity(), MenuSetting.class);
			// Started through the activity with request code 1911, so the result goes to the
			// activity's onActivityResult rather than this fragment's.
			getActivity().startActivityForResult(settingIntent, 1911);
			break;
		case R.id.menu_fmt:
			// Targets an activity by its class-name string, with the new-task flag and no network
			// check.
			Intent sendIntent = new Intent();
			sendIntent
					.setClassName(getActivity(),
							"com.baidu.android.pushservice.richmedia.MediaListActivity");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(sendIntent);
			break;
		case R.id.menu_fx:
			if (GlobalVariable.getNetConnect()) {
				// The menu is switched to its left view before the share panel is shown over the
				// window's decor view; the outcome is reported through ShareListener.
				slidingMenu.showLeftView();
				mSocialShare.show(getActivity().getWindow().getDecorView(),
						mImageContent, FrontiaSocialShare.FrontiaTheme.DARK, new ShareListener());
			} else {
				Toast.makeText(getActivity(), "请先连接网络", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.menu_aboutus:
			slidingMenu.showLeftView();
			// Stays empty if the package lookup fails, so the title then shows only the app name
			// and a trailing space.
			String versionName = "";
			try {
				versionName = getActivity()
						.getPackageManager()
						.getPackageInfo("com.pelbetro.urp", 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Built with create() and then given three button slots: positive opens the website
			// through ACTION_VIEW, neutral runs the update check, and negative opens Feedback.
			AlertDialog aboutDialog = new AlertDialog.Builder(getActivity())
					.create();
			aboutDialog.setIcon(R.drawable.ic_launcher);
			aboutDialog.setTitle("曲园掌上教务 " + versionName);
			aboutDialog
					.setMessage("本软件由掌上曲园团队研发，教务处推广。\n指导教师：教务处李明\n\nAndroid端:\n信息与计算科学2010级王强\n\n服务器端:\n电气工程及其自动化2012级赵磊\n\n欢迎提出修改意见，诚邀Android、IOS开发者加盟。\n\n软件群：177605329\n教务咨询群：346537615");
			aboutDialog.setCancelable(true);
			aboutDialog.setButton(DialogInterface.BUTTON_POSITIVE, "官网",
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setData(Uri
									.parse("http://jwc.qfnu.edu.cn/ydjw"));
							intent.setAction(Intent.ACTION_VIEW);
							getActivity().startActivity(intent);
						}
					});
			aboutDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "检查更新",
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 判断网络连接
							if (GlobalVariable.getNetConnect()) {
								// The update check runs on a new thread. Looper.prepare gives that
								// thread a message queue so objects that need a Looper can be
								// created there, and Looper.loop then blocks to process its
								// messages until the looper quits.
								new Thread(new Runnable() {
									@Override
									public void run() {
										Looper.prepare();
										UpdateManager updateManager = new UpdateManager(
												getActivity());
										updateManager.checkUpdate();
										Looper.loop();
									}
								}).start();
							} else {
								Toast.makeText(getActivity(), "请先连接网络",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			aboutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "反馈",
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent feebackIntent = new Intent(getActivity(),
									Feedback.class);
							startActivity(feebackIntent);
						}
					});
			aboutDialog.show();
			break;

		default:
			break;
		}

	}

	/**
	 * Asks which campus to use; each button starts MobileLibrary with that campus's fixed URL in
	 * the "URL" extra.
	 */
	public void library() {
		new AlertDialog.Builder(getActivity())
				.setTitle("入口选择")
				.setIcon(R.drawable.ic_launcher)
				.setMessage("请选择您所在的校区")
				.setPositiveButton("曲阜",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										MobileLibrary.class);
								intent.putExtra("URL",
										"http://m.5read.com/157");// 曲阜
								startActivity(intent);
							}
						})
				.setNegativeButton("日照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										MobileLibrary.class);
								intent.putExtra("URL",
										"http://m.5read.com/4581");// 日照
								startActivity(intent);
							}
						}).show();
	}

	/**
	 * Same chooser pattern as library(): one button passes a fixed link to the academic affairs
	 * site, the other the school's mobile homepage, both as the "URL" extra for MobileLibrary.
	 */
	private void schoolNews() {
		new AlertDialog.Builder(getActivity())
				.setTitle("入口选择")
				.setIcon(R.drawable.ic_launcher)
				.setMessage("请选择要查看资讯")
				.setPositiveButton("教务处网站",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										MobileLibrary.class);
								intent.putExtra(
										"URL",
										"http://m.baidu.com/ssid=0/from=0/bd_page_type=1/uid=0/baiduid=/pu=sz%40224_220%2Cta%40middle___3_537/baiduid=8BDE9A38A1A266AE2955D30988CB3242/w=0_10_%E6%9B%B2%E9%98%9C%E5%B8%88%E8%8C%83+%E6%95%99%E5%8A%A1%E5%A4%84/t=wap/l=0/tc?ref=www_colorful&lid=9590022084357946295&order=1&vit=osres&tj=www_normal_1_0_10&sec=37469&di=a5a6c4020d69b978&bdenc=1&nsrc=CFDW_QEptyoA_yixCFOxXnANedT62v3IHAGS_z6S0Cv5mEmixP4lZQRA");
								startActivity(intent);
							}
						})
				.setNegativeButton("学校主页",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(getActivity(),
										MobileLibrary.class);
								intent.putExtra("URL", "http://m.qfnu.edu.cn/");
								startActivity(intent);
							}
						}).show();
	}

	/**
	 * Callbacks from the share panel; each one logs under the tag "Test" and shows a toast, using
	 * getActivity(), so the fragment is expected to still be attached.
	 */
	public class ShareListener implements FrontiaSocialShareListener {

		@Override
		public void onSuccess() {

			Log.d("Test", "share success");
			Toast.makeText(getActivity(), "分享成功！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int errCode, String errMsg) {
			Log.d("Test", "share errCode " + errCode);
			Toast.makeText(getActivity(), "分享失败！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Log.d("Test", "cancel ");
			Toast.makeText(getActivity(), "取消分享", Toast.LENGTH_SHORT).show();
		}
	}
}
