/*
 * Walks login and its side screens through the real activities against the stub server. These are
 * the signing notice, forgotten password, the two-step ForgetPwdActivity reached as 开通 or 找回密码,
 * and a lost session. Each test follows the activities the app starts by reading the shadow's
 * record of started activities. It waits for toasts, alerts and flipper pages that appear after
 * background requests. SMS codes are read from the stub's record of drawn codes. Static
 * GlobalBuffer fields and the push alias are reset in setUp. tearDown waits for AsyncTask's serial
 * queue to empty before stopping the server.
 */
package com.renvaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.igexin.sdk.PushManager;
import com.renvaVia.controller.ForgetPasswordActivity;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.LoginActivity;
import com.renvaVia.controller.RegisterActivity;
import com.renvaVia.controller.SignActivity;
import com.renvaVia.controller.WondersMainActivity;
import com.renvaVia.controller.mine.MyActivity;
import com.renvaVia.controller.order.OrdersGroupActivity;
import com.renvaVia.controller.password.ForgetPwdActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.os.Looper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import stubserver.StubServer;

/** Issue 3: login, the signing notice, forgotten password, 开通 (ForgetPwdActivity's two steps), session lost. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Accounts the stub accepts with the password 123456. ID_NO logs in as user 10001.
	 */
	private static final String ID_NO = "330106195601011228";
	private static final String PHONE = "13800001111";
	/** The seed's second worker, who has not signed yet (sign_status "0"). */
	private static final String UNSIGNED_PHONE = "13600005555";

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// These static values outlive a single test, so they are set to a known start. Clearing
		// the push alias makes the alias check later wait for a fresh bind.
		GlobalBuffer.hotPhone = "";
		GlobalBuffer.isUpdateMine = false;
		GlobalBuffer.NowChoose = true;
		PushManager.getInstance().bindAlias(null, null);
	}

	@After
	public void tearDown() {
		// StartPushTask sleeps 5 s on AsyncTask's serial executor: let it end before the next test.
		AsyncTask<Void, Void, Void> drain = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				return null;
			}
		}.execute();
		// The serial executor runs tasks in order, so this no-op task reaches FINISHED only after
		// every task queued before it.
		AppHost.waitFor(() -> drain.getStatus() == AsyncTask.Status.FINISHED);
		server.stop();
	}

	// ---- helpers ----

	/** The activity that the app started last, started as Android would. */
	private static <T extends Activity> ActivityController<T> follow(Class<T> cls) {
		// Takes one record off the list, asserts its class and builds the activity from that
		// intent through setup, so extras arrive as Android would pass them.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean toast(String text) {
		// Waits, because most toasts here follow a server reply on another thread.
		return AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null both when there is no alert and when the latest alert was dismissed, so an
		// old alert never matches.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static LoginActivity loginForm(String account, String password) {
		// The fields are filled but not submitted.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.mLoginNoInput, account);
		type(login, R.id.mLoginPasswordInput, password);
		return login;
	}

	/** The code that the stub drew for a phone (null if none): what the SMS would bring to the worker. */
	private String code(String phone) throws Exception {
		return codes(false).get(phone);
	}

	private Map<String, String> codes(boolean clear) {
		// With clear set to true, the stub's record is emptied, so a later lookup finds only codes
		// drawn after that call.
		return AppHost.drawnCodes(server, clear);
	}

	private boolean waitForCode(String phone) {
		return AppHost.waitFor(() -> {
			try {
				return code(phone) != null;
			} catch (Exception e) {
				// The lambda cannot throw a checked exception, so it is wrapped.
				throw new IllegalStateException(e);
			}
		});
	}

	private static String wrong(String code) {
		// Gives a six-digit code that surely differs from the given one: 000000 becomes 111111,
		// and anything else becomes 000000.
		return code.equals("000000") ? "111111" : "000000";
	}

	// ---- jobs ----

	@Test
	public void loginFromMineKeepsTheWorkerAndMineReloadsOnce() throws Exception {
		// Starts the main activity with the launcher's intent, as a tap on the app icon would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<WondersMainActivity> app = Robolectric.buildActivity(WondersMainActivity.class, launch).setup();
		app.get().findViewById(R.id.mWondersGroupBarFive).performClick();
		MyActivity mine = (MyActivity) app.get().getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, mine.findViewById(R.id.Login).getVisibility());
		mine.findViewById(R.id.Login).performClick();
		// Pausing main here stands for LoginActivity covering it. The later resume is what makes
		// 我的 reload the worker.
		app.pause();
		LoginActivity login = follow(LoginActivity.class).get();
		type(login, R.id.mLoginNoInput, ID_NO);
		type(login, R.id.mLoginPasswordInput, "123456");
		login.findViewById(R.id.mLoginCommitBtn).performClick();

		assertTrue(AppHost.waitFor(login::isFinishing));
		assertTrue(GlobalBuffer.isLogin);
		assertEquals("10001", GlobalBuffer.userId);
		assertFalse(GlobalBuffer.token.isEmpty());
		assertEquals("400-000-0000", GlobalBuffer.hotPhone);
		assertEquals("王秀兰", new JSONObject(GlobalBuffer.userInfo).getString("name"));
		assertEquals(ID_NO, GlobalBuffer.getProperty("account"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// StartPushTask binds the push alias to the worker after its pause.
		assertTrue(AppHost.waitFor(() -> "10001".equals(PushManager.getInstance().getAlias())));

		// Back on 我的: it reloads the worker once and shows them.
		app.resume();
		assertTrue(AppHost.waitFor(() -> "王秀兰".equals(text(mine, R.id.my_name))));
		assertEquals("女", text(mine, R.id.my_sex));
		assertEquals("68", text(mine, R.id.my_age));
		assertEquals("400-000-0000", text(mine, R.id.tv_servicePhone));
		assertEquals(View.GONE, mine.findViewById(R.id.Login).getVisibility());
		// After the first reload settles, userInfo is overwritten with a marker. A second pause
		// and resume that left it in place shows that 我的 did not fetch again.
		AppHost.settle();
		GlobalBuffer.userInfo = "kept";
		app.pause().resume();
		AppHost.settle();
		assertEquals("kept", GlobalBuffer.userInfo);

		// The account stands in the field when the screen opens again.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(ID_NO, text(again, R.id.mLoginNoInput));
	}

	@Test
	public void unsignedWorkerFromOrdersGetsTheSigningNotice() {
		WondersMainActivity main = (WondersMainActivity) AppHost.startApp();
		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		OrdersGroupActivity orders = (OrdersGroupActivity) main.getLocalActivityManager().getCurrentActivity();
		orders.findViewById(R.id.Login).performClick();
		LoginActivity login = follow(LoginActivity.class).get();
		type(login, R.id.mLoginNoInput, UNSIGNED_PHONE);
		type(login, R.id.mLoginPasswordInput, "123456");
		login.findViewById(R.id.mLoginCommitBtn).performClick();
		// The login succeeds, but for an unsigned worker the screen stays open and SignActivity is
		// started instead.
		assertTrue(AppHost.waitFor(() -> GlobalBuffer.isLogin));
		assertFalse(login.isFinishing());
		assertEquals("10002", GlobalBuffer.userId);

		SignActivity sign = follow(SignActivity.class).get();
		assertEquals("签约提示", text(sign, R.id.main_head_title));
		assertTrue(AppHost.texts(sign.getWindow().getDecorView()).contains("尚未签约"));
		assertEquals("400-000-0000", text(sign, R.id.tv_servicePhone));
		sign.findViewById(R.id.tv_servicePhone).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-000-0000", dial.getDataString());
		sign.findViewById(R.id.btn_back).performClick();
		assertTrue(sign.isFinishing());
	}

	@Test
	public void forgottenPasswordFromLoginSetsANewPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.mLoginForgetPass).performClick();
		ForgetPasswordActivity forget = follow(ForgetPasswordActivity.class).get();
		assertEquals("忘记密码", text(forget, R.id.main_head_title));
		type(forget, R.id.phone_number, PHONE);
		Button get = (Button) forget.findViewById(R.id.new_mabutton);
		get.performClick();
		assertTrue(toast("发送验证成功!"));
		// The code that the activity stored in its private yzNumber field is read by reflection
		// and compared with the one the stub drew.
		Field kept = ForgetPasswordActivity.class.getDeclaredField("yzNumber");
		kept.setAccessible(true);
		String code = (String) kept.get(forget);
		assertTrue(code.matches("\\d{6}"));
		assertEquals(code, code(PHONE));
		assertFalse(get.isEnabled());
		assertTrue(get.getText().toString().endsWith("秒后重新获取"));
		// Sixty-one seconds of main-looper time run past the 60-second countdown, which enables
		// the button again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(get.isEnabled());
		assertEquals("重新获取验证码", get.getText().toString());

		type(forget, R.id.new_confirm, code);
		type(forget, R.id.new_pwd, "654321");
		type(forget, R.id.confirm_new_pwd, "654321");
		forget.findViewById(R.id.tv_ok).performClick();
		assertTrue(toast("修改密码成功"));
		assertTrue(forget.isFinishing());

		// After the change, the old password is refused and the new one logs in.
		LoginActivity old = loginForm(PHONE, "123456");
		old.findViewById(R.id.mLoginCommitBtn).performClick();
		assertTrue(toast("密码错误"));
		assertFalse(GlobalBuffer.isLogin);
		AppHost.login(PHONE, "654321");
	}

	@Test
	public void openingAnAccountSetsItsFirstPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.mRegister).performClick();
		ActivityController<RegisterActivity> controller = follow(RegisterActivity.class);
		RegisterActivity register = controller.get();
		assertEquals("开通", text(register, R.id.main_head_title));
		assertEquals("register", register.regFrom);
		ViewFlipper flipper = (ViewFlipper) register.findViewById(R.id.vf_viewflipper);
		type(register, R.id.et_phone, UNSIGNED_PHONE);
		register.findViewById(R.id.btn_next).performClick();
		assertTrue(AppHost.waitFor(() -> flipper.getDisplayedChild() == 1));
		assertEquals("确定", text(register, R.id.btn_next));
		// The second page shows the phone, and its resend countdown starts at 59.
		assertEquals("验证码已经发送到* (+86)" + UNSIGNED_PHONE, text(register, R.id.verify_htv_phonenumber));
		assertEquals("(59)秒后重发", text(register, R.id.btn_resend));

		type(register, R.id.et_verifycode, code(UNSIGNED_PHONE));
		type(register, R.id.et_pwd, "abc12345");
		// Loopback port 1 has no listener here, so this submit fails with the network-error toast
		// and the screen stays. Restoring the live server then lets the same form succeed.
		String live = GlobalBuffer.getProperty("server");
		GlobalBuffer.setProperty("server", "127.0.0.1:1");
		register.findViewById(R.id.btn_next).performClick();
		assertTrue(toast("网络异常！"));
		assertFalse(register.isFinishing());
		GlobalBuffer.setProperty("server", live);
		register.findViewById(R.id.btn_next).performClick();
		assertTrue(toast("修改成功！"));
		assertTrue(register.isFinishing());
		// No result was set, so the finished screen reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
		AppHost.login(UNSIGNED_PHONE, "abc12345");
	}

	@Test
	public void sessionLostOnMineOffersLoginAgain() {
		AppHost.login(PHONE, "123456");
		// Removes the records left by the login, so follow below finds only the login screen that
		// the alert opens.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		GlobalBuffer.token = "0123456789abcdef0123456789abcdef"; // a session the server no longer knows
		WondersMainActivity main = (WondersMainActivity) AppHost.startApp();
		main.findViewById(R.id.mWondersGroupBarFive).performClick();
		assertTrue(AppHost.waitFor(() -> "登录已失效，请重新登录".equals(alert())));
		// Confirming the session-lost alert starts LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		follow(LoginActivity.class);
	}

	// ---- rules underneath ----

	@Test
	public void loginRefusals() throws Exception {
		// The button checks the account first and then the password, each in an alert.
		LoginActivity login = loginForm("", "");
		login.findViewById(R.id.mLoginCommitBtn).performClick();
		assertEquals("请输入您的身份证号或手机号", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(login, R.id.mLoginNoInput, PHONE);
		login.findViewById(R.id.mLoginCommitBtn).performClick();
		assertEquals("请输入密码！", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The password field's send key: its own texts, then the same login.
		EditText password = (EditText) login.findViewById(R.id.mLoginPasswordInput);
		type(login, R.id.mLoginNoInput, "");
		// The send key uses its own empty-account text but then runs the same login, so a wrong
		// seven-digit password ends in the server's refusal.
		password.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("请输入工号！", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(login, R.id.mLoginNoInput, PHONE);
		password.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("请输入密码！", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(login, R.id.mLoginPasswordInput, "1234567");
		password.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertTrue(toast("密码错误"));

		LoginActivity unknown = loginForm("13900000000", "123456");
		unknown.findViewById(R.id.mLoginCommitBtn).performClick();
		// An unknown account is refused by the server: the user stays logged out and the screen
		// stays open.
		assertTrue(toast("账号不存在"));
		assertFalse(GlobalBuffer.isLogin);
		assertFalse(unknown.isFinishing());

		int closed;
		// Binding and closing a socket gives a port with no listener, so the login request fails
		// to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		GlobalBuffer.setProperty("server", "127.0.0.1:" + closed);
		LoginActivity offline = loginForm(PHONE, "123456");
		offline.findViewById(R.id.mLoginCommitBtn).performClick();
		assertTrue(toast("登录失败！"));
		assertFalse(GlobalBuffer.isLogin);
		// A failed login stores no account.
		assertNull(GlobalBuffer.getProperty("account"));
	}

	@Test
	public void loginWithoutNetworkShowsItsDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a network there is no dialog, and a null active network makes the next login screen
		// show one.
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LoginActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("网络不可用", ((TextView) dialog.findViewById(R.id.dialog_custom_title)).getText().toString());
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(dialog.isShowing());
		// OK on the no-network dialog opens the system settings.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void forgottenPasswordChecksInTheirOrder() throws Exception {
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		View ok = forget.findViewById(R.id.tv_ok);
		forget.findViewById(R.id.new_mabutton).performClick();
		// Local checks show their toast at once, so these toasts are read without waiting. Server
		// answers use toast() instead.
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.phone_number, "13912345678");
		forget.findViewById(R.id.new_mabutton).performClick();
		assertTrue(toast("该手机号未注册"));
		// After the server refuses the phone, the code button stays enabled.
		assertTrue(forget.findViewById(R.id.new_mabutton).isEnabled());

		type(forget, R.id.phone_number, "");
		ok.performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.phone_number, PHONE);
		ok.performClick();
		assertEquals("请输入验证码", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		type(forget, R.id.new_confirm, "123456");
		ok.performClick();
		assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
		// The checks run in this order: phone, code (in an alert), new password, confirmation,
		// length, match. Five characters and seventeen characters are both rejected.
		type(forget, R.id.new_pwd, "12345");
		ok.performClick();
		assertEquals("确认新密码不能为空", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.confirm_new_pwd, "12345");
		ok.performClick();
		assertEquals("新密码格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.new_pwd, "12345678901234567");
		type(forget, R.id.confirm_new_pwd, "12345678901234567");
		ok.performClick();
		assertEquals("新密码格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.new_pwd, "654321");
		type(forget, R.id.confirm_new_pwd, "654320");
		ok.performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());

		// A code that the server did not draw for that phone.
		forget.findViewById(R.id.new_mabutton).performClick();
		assertTrue(toast("发送验证成功!"));
		type(forget, R.id.new_confirm, wrong(code(PHONE)));
		type(forget, R.id.confirm_new_pwd, "654321");
		ok.performClick();
		assertTrue(toast("修改密码失败"));
		assertFalse(forget.isFinishing());
		// The failed change left the old password working.
		AppHost.login(PHONE, "123456");
	}

	@Test
	public void passwordStepsValidateResendAndReturnTheAccount() throws Exception {
		ActivityController<ForgetPwdActivity> controller = Robolectric.buildActivity(ForgetPwdActivity.class).setup();
		ForgetPwdActivity pwd = controller.get();
		assertEquals("找回密码", text(pwd, R.id.main_head_title));
		ViewFlipper flipper = (ViewFlipper) pwd.findViewById(R.id.vf_viewflipper);
		View next = pwd.findViewById(R.id.btn_next);
		next.performClick();
		assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());
		// A number starting with 2, and a ten-digit number, are both rejected locally. An unknown
		// eleven-digit number is refused by the server, and the flipper stays on its first page.
		type(pwd, R.id.et_phone, "2380000111");
		next.performClick();
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_phone, "1380000111");
		next.performClick();
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_phone, "13912345678");
		next.performClick();
		assertTrue(toast("手机号码不可用或不存在"));
		assertEquals(0, flipper.getDisplayedChild());

		type(pwd, R.id.et_phone, PHONE);
		next.performClick();
		assertTrue(AppHost.waitFor(() -> flipper.getDisplayedChild() == 1));
		Button resend = (Button) pwd.findViewById(R.id.btn_resend);
		assertFalse(resend.isEnabled());
		// The resend button becomes enabled after 60 seconds of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(resend.isEnabled());
		assertEquals("重新获取验证码", resend.getText().toString());
		// Clears the drawn codes, so waitForCode finds only the code from this resend.
		codes(true);
		resend.performClick();
		// Idling runs the countdown's first update, which gives the 59 text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("(59)秒后重发", resend.getText().toString());
		assertFalse(resend.isEnabled());
		assertTrue(waitForCode(PHONE));
		String code = code(PHONE);

		// The eye shows and hides the password.
		EditText pass = (EditText) pwd.findViewById(R.id.et_pwd);
		assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
		pwd.findViewById(R.id.iv_pwd_hidden_visible).performClick();
		assertTrue(pass.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		pwd.findViewById(R.id.iv_pwd_hidden_visible).performClick();
		assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);

		next.performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_verifycode, wrong(code));
		next.performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_pwd, "12345");
		next.performClick();
		// Five characters are too short, while the seven-character qwerty1 passes locally.
		assertEquals("密码不能小于6位", ShadowToast.getTextOfLatestToast());
		type(pwd, R.id.et_pwd, "qwerty1");
		next.performClick();
		assertTrue(toast("验证码错误，请重新输入！"));
		assertFalse(pwd.isFinishing());

		type(pwd, R.id.et_verifycode, code);
		next.performClick();
		assertTrue(toast("修改成功！"));
		assertTrue(pwd.isFinishing());
		// Success finishes with result code 200 and returns the account and the new password as
		// extras.
		assertEquals(200, shadowOf(pwd).getResultCode());
		assertEquals(PHONE, shadowOf(pwd).getResultIntent().getStringExtra("account"));
		assertEquals("qwerty1", shadowOf(pwd).getResultIntent().getStringExtra("pwd"));
		AppHost.login(PHONE, "qwerty1");
	}

}
