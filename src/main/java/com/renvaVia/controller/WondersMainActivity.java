/*
 * Hosts the app's main screen as an ActivityGroup, with a bottom bar of four tabs that swaps a
 * child activity's window into one shared content container. onCreate inflates the layout, finds
 * the views in init, wires listeners in setEvent and then selects the first tab. Each tab press
 * goes through onClick, which empties the container, greys every tab through setUnselected,
 * highlights the chosen tab and embeds the child window started by the local activity manager. A
 * static instance reference, set in onCreate, lets other screens switch to the orders tab or show
 * the reminder badge. Back must be pressed twice within 2000 ms to exit, and Baidu location
 * updates held on the application object are toggled at creation and stopped at destroy.
 */
package com.renvaVia.controller;

import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.LocationClientOption;
import com.renvaVia.AppManager;
import com.renvaVia.R;
import com.renvaVia.controller.lifeService.LifeServiceGroupActivity;
import com.renvaVia.controller.mine.MyActivity;
import com.renvaVia.controller.order.OrdersGroupActivity;
import com.renvaVia.dialog.BaseDialog;
import com.renvaVia.task.UpdateCheckTask;
import com.renvaVia.util.Trace;
import com.renvaVia.util.UIHelper;
import com.renvaVia.view.SystemBarTintManager;

import java.util.List;

/**
 * 主界面，通过底部标签切换各子页面
 */
public class WondersMainActivity extends ActivityGroup implements View.OnClickListener {

	public Context context;
	GlobalBuffer appContext;

	private static Boolean isExit = false;
	private static Boolean hasTask = false;

	/**
	 * Static container that receives each tab's child decor view; onClick empties it before
	 * adding, so only one child view is attached at a time.
	 */
	public static LinearLayout groupContent;

	/**
	 * These bar views are static, so all instances share them and each run of init overwrites them
	 * with the views of the newest window.
	 */
	public static LinearLayout mWondersGroupBarOne;//护理
	private ImageView mWondersGroupBarOneImage;
	private TextView mWondersGroupBarOneText;
	/**
	 * Hidden whenever tab one is selected in onClick and shown again by updateAcceptOrderStatus.
	 */
	private ImageView mWondersGroupBarOneWarningImage;//执行提醒
	public static LinearLayout mWondersGroupBarTwo;//服务
	private ImageView mWondersGroupBarTwoImage;
	private TextView mWondersGroupBarTwoText;

	public static LinearLayout mWondersGroupBarFour;//订单
	private ImageView mWondersGroupBarFourImage;
	private TextView mWondersGroupBarFourText;

	public static LinearLayout mWondersGroupBarFive;//我的
	private ImageView mWondersGroupBarFiveImage;
	private TextView mWondersGroupBarFiveText;

	/**
	 * Indexed by tab position: init fills slots 0, 1, 3 and 4, slot 2 stays null, gotoOrders reads
	 * slot 3, and startAnimation uses its fromID and toID arguments as indexes here.
	 */
	public LinearLayout[] linear_btn = new LinearLayout[5];

	private Button btnRightO;
	private ImageView moveBackground;
	/**
	 * Set at the end of onCreate and returned by getInstance, so getInstance yields null until the
	 * first creation reaches that line.
	 */
	private static WondersMainActivity mainActivity;

	private int toId = 0;
	private int fromId = 0;
	/**
	 * startAnimation multiplies a tab index by this width to get an x offset; for example, index 3
	 * gives 3 * 96 = 288.
	 */
	private int btnWidth = 96;
	private int btnHeight = 48;
	/**
	 * Fixed y offset used for both ends of every translation in startAnimation, so the moving
	 * background only slides horizontally.
	 */
	float runHeight = 0;
	private Boolean isFirst = true;


	private BroadcastReceiver messageReceiver = null;
	
	private boolean isNotifySetting = false;
	private boolean isNotifyDealRecord = false;

	private boolean isNotifyMiChat = false;
	private boolean isNotifyFriendList = false;

	SharedPreferences preferences;
	/**
	 * Time of the last Back press that showed the exit toast; it starts at 0, so the first press
	 * always gives a difference far above 2000 and shows the toast.
	 */
	private long exitTime = 0;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.wonders_group);

			context = this;
			appContext = (GlobalBuffer) context.getApplicationContext();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				//透明状态栏
				setTranslucentStatus(true);
				SystemBarTintManager tintManager = new SystemBarTintManager(this);
				// 激活状态栏
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarTintResource(R.color.transparent);//通知栏所需颜色
			}
			AppManager.getAppManager().addActivity(this);//将主界面加入任务栈

			init();
			setEvent();
			// Must follow init and setEvent because onClick reads the views init looked up; it
			// opens the home tab as the default page.
			onClick(linear_btn[0]);
			// mIsLocationStarted lives on the application object, so it outlasts this activity. A
			// creation starts location updates and sets the flag; onDestroy stops them and clears
			// it, so a recreated window starts them again. A creation while the flag is still set
			// stops them and clears it.
			if(!appContext.mIsLocationStarted){
				//初始化百度的定位
				setLocationOption();
				appContext.mLocationClient.start();
				appContext.mIsLocationStarted = true;
			}else{
				appContext.mLocationClient.stop();
				appContext.mIsLocationStarted = false;
			}

			mainActivity = this;
			// Starts an update check in the background each time this activity is created.
			new UpdateCheckTask(this, 0).execute();
		}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// Sets or clears only the translucent-status bit and leaves the other window flags as they
		// were.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	public static WondersMainActivity getInstance(){
			return mainActivity;
		}


	@Override
		protected void onNewIntent(Intent intent) {
			// Routes on the "from" extra: GroupActivity opens tab two, and DiscussActivity or
			// AllDiscussActivity open tab four; any other value, or no extra, leaves the current
			// tab shown.
			if (intent.hasExtra("from")) {
				if (intent.getStringExtra("from").equals("GroupActivity")) {
					onClick(mWondersGroupBarTwo);
				}
				if (intent.getStringExtra("from").equals("DiscussActivity")) {
					onClick(mWondersGroupBarFour);
				}
				if (intent.getStringExtra("from").equals("AllDiscussActivity")) {
					onClick(mWondersGroupBarFour);
				}

			}
			super.onNewIntent(intent);
		}

	private void init() {

		// Relies on setContentView having run first, otherwise every lookup here returns null.
		groupContent = (LinearLayout) findViewById(R.id.group_content);

		mWondersGroupBarOne = (LinearLayout) findViewById(R.id.mWondersGroupBarOne);
		mWondersGroupBarTwo = (LinearLayout) findViewById(R.id.mWondersGroupBarTwo);
		mWondersGroupBarFour = (LinearLayout) findViewById(R.id.mWondersGroupBarFour);
		mWondersGroupBarFive = (LinearLayout) findViewById(R.id.mWondersGroupBarFive);

		mWondersGroupBarTwoLiner = (LinearLayout) findViewById(R.id.mWondersGroupBarTwoLiner);
		mWondersGroupBarFourLiner = (LinearLayout) findViewById(R.id.mWondersGroupBarFourLiner);
		mWondersGroupBarFiveLiner = (LinearLayout) findViewById(R.id.mWondersGroupBarFiveLiner);

		mWondersGroupBarOneText = (TextView) findViewById(R.id.mWondersGroupBarOneText);
		mWondersGroupBarTwoText = (TextView) findViewById(R.id.mWondersGroupBarTwoText);
		mWondersGroupBarFourText = (TextView) findViewById(R.id.mWondersGroupBarFourText);
		mWondersGroupBarFiveText = (TextView) findViewById(R.id.mWondersGroupBarFiveText);

		mWondersGroupBarOneImage = (ImageView) findViewById(R.id.mWondersGroupBarOneImage);
		mWondersGroupBarTwoImage = (ImageView) findViewById(R.id.mWondersGroupBarTwoImage);
		mWondersGroupBarFourImage = (ImageView) findViewById(R.id.mWondersGroupBarFourImage);
		mWondersGroupBarFiveImage = (ImageView) findViewById(R.id.mWondersGroupBarFiveImage);
		mWondersGroupBarOneWarningImage=(ImageView)findViewById(R.id.mWondersGroupBarOneWarningImage);


		linear_btn[0] = mWondersGroupBarOne;
		linear_btn[1] = mWondersGroupBarTwo;
		linear_btn[3] = mWondersGroupBarFour;
		linear_btn[4] = mWondersGroupBarFive;

	}

	private void setEvent() {
		mWondersGroupBarOne.setOnClickListener(this);
		mWondersGroupBarTwo.setOnClickListener(this);
		mWondersGroupBarFour.setOnClickListener(this);
		mWondersGroupBarFive.setOnClickListener(this);
	}

	public static LinearLayout mWondersGroupBarTwoLiner;
	public static LinearLayout mWondersGroupBarFourLiner;
	public static LinearLayout mWondersGroupBarFiveLiner;

	public static LinearLayout mWondersGroupBarThreeLiner;

	@Override
		public void onClick(View v) {
			// Detaches the previous child's decor view first, so adding the new one does not stack
			// two tab pages in the container.
			groupContent.removeAllViews();
			Intent intent;
			String tag = "";
			Window subActivity;

			// The selected colour. setUnselected resets all tabs to grey #898989 just before this
			// is applied to the chosen tab.
			int color = Color.parseColor("#009cff");
			// All four branches follow the same order: record the tab index, reset every tab,
			// colour the chosen one, start its child under a fixed id and add that child's window
			// at full size.
			switch (v.getId()) {

				case R.id.mWondersGroupBarOne:

					fromId = 0;
					setUnselected();
					mWondersGroupBarOneImage.setImageResource(R.drawable.btn_huili);
					mWondersGroupBarOneText.setTextColor(color);

					mWondersGroupBarOneWarningImage.setVisibility(View.GONE);

					intent = new Intent(this, HomePageActivity.class);

					// The local activity manager keys children by this id, so selecting the same
					// tab again goes through the child already kept under that id rather than a
					// separate entry.
					subActivity = getLocalActivityManager().startActivity(tag,
							intent);
					groupContent.addView(subActivity.getDecorView(),
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);

					break;
				case R.id.mWondersGroupBarTwo:

					fromId = 1;
					setUnselected();
					mWondersGroupBarTwoImage.setImageResource(R.drawable.btn_fuwu);
					mWondersGroupBarTwoText.setTextColor(color);

					intent = new Intent(this, LifeServiceGroupActivity.class);
					tag = "LifeServiceGroupActivity";

					subActivity = getLocalActivityManager().startActivity(tag,
							intent);
					groupContent.addView(subActivity.getDecorView(),
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					break;

				case R.id.mWondersGroupBarFour:

					fromId = 3;
					setUnselected();
					mWondersGroupBarFourImage.setImageResource(R.drawable.btn_dingdan);
					mWondersGroupBarFourText.setTextColor(color);

					intent = new Intent(this, OrdersGroupActivity.class);
					tag = "ExerciseActivity";

					subActivity = getLocalActivityManager().startActivity(tag,
							intent);
					groupContent.addView(subActivity.getDecorView(),
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					break;


				case R.id.mWondersGroupBarFive:

					fromId = 3;
					setUnselected();
					mWondersGroupBarFiveImage.setImageResource(R.drawable.btn_wode);
					mWondersGroupBarFiveText.setTextColor(color);

					intent = new Intent(this, MyActivity.class);
					tag = "MyActivity";
					// Tells MyActivity it was opened from the home tab bar.
					intent.putExtra("from","home");

					subActivity = getLocalActivityManager().startActivity(tag,
							intent);
					groupContent.addView(subActivity.getDecorView(),
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					break;
				default:
					break;
			}

		}

	/**
	 * Resets all four tabs to grey icons, grey text #898989 and no background; onClick then
	 * recolours only the selected tab.
	 */
	public void setUnselected() {
		int color = Color.parseColor("#898989");

		mWondersGroupBarOneImage.setImageResource(R.drawable.btn_nothuli);
		mWondersGroupBarOne.setBackgroundResource(0);
		mWondersGroupBarOneText.setTextColor(color);

		mWondersGroupBarTwoImage.setImageResource(R.drawable.btn_notfuwu);
		mWondersGroupBarTwo.setBackgroundResource(0);


		mWondersGroupBarFourImage.setImageResource(R.drawable.btn_notdingdan);
		mWondersGroupBarFour.setBackgroundResource(0);

		mWondersGroupBarFiveImage.setImageResource(R.drawable.btn_notwode);
		mWondersGroupBarFive.setBackgroundResource(0);
		mWondersGroupBarFiveText.setTextColor(color);

		mWondersGroupBarTwoText.setTextColor(color);
		mWondersGroupBarFourText.setTextColor(color);
	}






	/**
	 * 设置组件位置动画
	 *
	 * @param fromID
	 *            起始位置编号，左起从 0 开始
	 * @param toID
	 *            目标位置编号，左起从 0 开始
	 * @param dtime
	 *            动画时间
	 */
	public void startAnimation(final int fromID, final int toID, final int dtime) {
		// Clears the source tab's highlight, then slides the moving background from x = fromID *
		// btnWidth to x = toID * btnWidth over dtime ms; for fromID 0, toID 3 and dtime 300 it
		// moves from 0 to 288 in 300 ms.
		linear_btn[fromID].setBackgroundDrawable(null);
		// Makes the moving background nearly opaque (222 of 255) while it slides; the end listener
		// of the second stage sets it back to 0.
		moveBackground.getBackground().setAlpha(222);
		TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE,
				fromID * btnWidth, Animation.ABSOLUTE, toID * btnWidth,
				Animation.ABSOLUTE, runHeight, Animation.ABSOLUTE, runHeight);
		ta.setDuration(dtime);
		// Keeps the view at the target x after the slide, until the follow-up set replaces this
		// animation.
		ta.setFillAfter(true);//设置动画停靠在目标位置
		ta.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// Starts and ends at the same x, so the follow-up set keeps the view over the
				// target tab while it pulses.
				TranslateAnimation ta = new TranslateAnimation(
						Animation.ABSOLUTE, toID * btnWidth, Animation.ABSOLUTE,
						toID * btnWidth, Animation.ABSOLUTE, runHeight,
						Animation.ABSOLUTE, runHeight);
				ta.setDuration(dtime);

				ScaleAnimation sa = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				// With dtime 300, this grows the view to 1.1 over the first 150 ms, and sa2 then
				// shrinks it from 1.1 to 0.9 over the next 150 ms, both around the view's centre.
				sa.setDuration(dtime / 2);

				// 先放大再缩小的震荡效果
				ScaleAnimation sa2 = new ScaleAnimation(1.1f, 0.9f, 1.1f, 0.9f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				sa2.setStartOffset(dtime / 2);
				sa2.setDuration(dtime / 2);

				// Fades from 0.8 to 0.2 over the whole of dtime, in parallel with the two scale
				// steps.
				AlphaAnimation aa = new AlphaAnimation(0.8f, 0.2f);
				aa.setDuration(dtime);

				// The true argument makes all four child animations share the set's interpolator.
				AnimationSet as = new AnimationSet(true);
				as.addAnimation(aa);
				as.addAnimation(sa2);
				as.addAnimation(sa);
				as.addAnimation(ta);
				as.setFillAfter(true);

				moveBackground.startAnimation(as);

				// Attached straight after startAnimation; the set only runs on later frames, so
				// this listener is in place before its end callback fires.
				as.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						moveBackground.getBackground().setAlpha(0);//动画结束后隐藏移动背景
						// Once the pulse ends, the fixed highlight drawable on the target tab
						// takes over from the hidden moving background.
						linear_btn[toID]
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.btm_selectitem));

					}
				});

			}
		});
		moveBackground.startAnimation(ta);//给 moveBackground 设置动画

	}

	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Two presses count as exit only within 2000 ms: a press at t shows the toast, a
				// second at t + 1500 exits, and a second at t + 2500 shows the toast again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					UIHelper.showMyToast(this, "再按一次退出程序");
					exitTime = System.currentTimeMillis();
				} else {
					AppManager.getAppManager().AppExit(this);
					finish();
				}
			}
			return super.onKeyDown(keyCode, event);
		}

	public void onBackPressed() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			UIHelper.showMyToast(this, "再按一次退出程序");
			exitTime = System.currentTimeMillis();
		} else {
			AppManager.getAppManager().AppExit(this);
			finish();
		}
	}

	/**
	 * Back is consumed here, so onKeyDown and onBackPressed are not reached for it through normal
	 * dispatch; every other key goes on to super and the child screens. Back is handled on
	 * ACTION_UP only, so one press counts once rather than twice.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					UIHelper.showMyToast(this, "再按一次退出程序");
					exitTime = System.currentTimeMillis();
				} else {
					AppManager.getAppManager().AppExit(this);
					finish();
				}
			}
		}
		// Returns true for Back on both key down and key up, so Back is consumed here; any other
		// key goes on to super.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}
	
	@Override
		protected  void onDestroy(){
			//退出时停止定位
			appContext.mLocationClient.stop();
			appContext.mIsLocationStarted = false;
			super.onDestroy();
		}
	//判断服务是否在运行
	public static boolean isServiceWorking(Context context,String serviceName){
		// Compares the full class name of each service among at most 30 from
		// getRunningServices(30) with serviceName, so the caller must pass the fully qualified
		// name; it returns false when there is no match.
		boolean isWork = false;
		ActivityManager myManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30); 
		for(int i=0;i<runningService.size();i++){
			if(runningService.get(i).service.getClassName().equals(serviceName)){
				isWork = true;
				break;
			}
		}
		return isWork;
	}

	/**
	 * Logs the action of each received intent through Trace and does nothing else.
	 */
	public class SDKReceiver extends BroadcastReceiver {
		@Override
			public void onReceive(Context context, Intent intent) {
				String s = intent.getAction();
				Trace.d("action: " + s);

			}
	}

	/**
	 *设置百度定位参数
	 */
	private void setLocationOption(){
		// Built and applied before mLocationClient.start in onCreate, so the client starts with
		// GPS enabled, bd09ll coordinates, full address data and a request every 5000 ms.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//使用gps
		option.setCoorType("bd09ll");
		//设置坐标类型，bd09ll 为百度经纬度坐标
		option.setProdName("com.baidu.location.service_v2.9");
		option.setAddrType("all");
		//设置是否返回地址信息（默认只返回经纬度）
		option.setScanSpan(5000);
		//设置发起定位请求的间隔（毫秒）
		appContext.mLocationClient.setLocOption(option);
	}

	//断网提示
	private void showNetWarning() {
		// Shows a BaseDialog built from the only_text layout; both of its buttons dismiss it, and
		// OK also opens the system settings first.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View statusDialogView = inflater.inflate(R.layout.only_text, null);
		final BaseDialog dialog = new BaseDialog(this, statusDialogView);
		dialog.show();
		dialog.setDialogTitle("网络不可用");

		dialog.buttonOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Above HONEYCOMB_MR2 this opens the general settings screen; on older versions it
				// opens the wireless settings, with request code 0 in both cases.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					startActivityForResult(new Intent(
								android.provider.Settings.ACTION_SETTINGS), 0);
				} else {
					startActivityForResult(new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
				}
				dialog.dismiss();
			}
		});

		dialog.buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Goes through onClick with slot 3, the orders tab, so it has the same effect as tapping that
	 * tab, including clearing the container.
	 */
	public void gotoOrders() {
		onClick(linear_btn[3]);
	}

	public void updateAcceptOrderStatus() {
		// Shows the reminder badge on tab one; it stays visible until tab one is next selected
		// through onClick.
		mWondersGroupBarOneWarningImage.setVisibility(View.VISIBLE);
	}

	public void updateProblemStatus() {

	}

	public void updateNewsStatus() {

	}
}
