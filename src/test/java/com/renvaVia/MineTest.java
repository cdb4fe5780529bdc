/*
 * Robolectric tests, drawn with native graphics, of the 我的 tab and the screens it opens: profile
 * and guardian, photo, login password, bound phone, settings and logout. Each test runs against
 * its own StubServer. setUp resets the GlobalBuffer flags the tab reads, turns push on, mounts
 * external storage and registers the Media provider, then builds the main window from the launch
 * intent. The helpers carry the shared steps: logging in while the window is paused, following the
 * activity just started, catching a request for a result, and waiting for a toast or the
 * session-expired dialog. Tests overwrite GlobalBuffer's static token, userInfo and flags to reach
 * failure paths, restoring them where later steps need them.
 */
package com.renvaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.igexin.sdk.PushManager;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.LoginActivity;
import com.renvaVia.controller.ModifyPayPwdActivity;
import com.renvaVia.controller.WondersMainActivity;
import com.renvaVia.controller.address.ApplicationTypeActivity;
import com.renvaVia.controller.address.ListOfAddressActivityActivity;
import com.renvaVia.controller.mine.*;
import com.renvaVia.controller.order.OrdersGroupActivity;
import com.renvaVia.view.XCRoundImageView;
import com.renvaVia.view.sidebutton.SlipButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import stubserver.StubServer;

/** Issue 6: the 我的 tab, profile and guardian, photo, login password, bound phone, settings and logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest {

	/**
	 * The account that loggedInMine logs in with. PHONE is the worker's bound phone, and it also
	 * logs in, as loginPasswordChangesAndTheNewOneLogsIn shows.
	 */
	private static final String ACCOUNT = "330106195601011228";
	private static final String PHONE = "13800001111";
	/**
	 * A phone that the server sends a code to as a new number; after a successful change it
	 * becomes the worker's mobilePhone.
	 */
	private static final String NEW_PHONE = "13711112222";

	private StubServer server;
	/**
	 * Kept so the photo tests can turn the camera's output Uri back into the file they must write.
	 */
	private Media media;
	/**
	 * Kept so tests can pause and resume the window; the resume is what makes the 我的 tab fetch
	 * again.
	 */
	private ActivityController<WondersMainActivity> mainController;
	private WondersMainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// These flags are static, so each test sets them before the window is built. With
		// isUpdateMine false, the tab fetches only the once after login.
		GlobalBuffer.isUpdateMine = false;
		GlobalBuffer.NowChoose = true;
		// Push starts on, so the settings switch starts in its on colour.
		PushManager.getInstance().turnOnPush(null);
		// Mounted storage lets the camera path pass the SD card check;
		// photoAndGuardianStopOnCancelNoCardAndALostSession removes it to get SD卡不可用.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under MediaStore.AUTHORITY, so the app's call to the media provider reaches
		// Media.
		media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The launcher as AppHost.startApp builds it, with its controller kept.
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		mainController = Robolectric.buildActivity(WondersMainActivity.class, launch).setup();
		main = mainController.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Android's media provider, as far as it turns a camera's file Uri into a content Uri (target SDK < 30). */
	public static class Media extends ContentProvider {
		/**
		 * A file's index in this list is the id at the end of the content Uri returned for it.
		 */
		final List<File> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
			return out;
		}

		File file(Uri uri) {
			// The inverse of call. A non-numeric last segment throws NumberFormatException, and an
			// id that was never handed out throws IndexOutOfBoundsException.
			return files.get(Integer.parseInt(uri.getLastPathSegment()));
		}

		@Override
		public boolean onCreate() {
			// Only call gives a real answer. onCreate returns true so the provider counts as
			// loaded; query, getType and insert return null, and delete and update return 0.
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	// ---- helpers ----

	private static MyActivity mineTab(WondersMainActivity window) {
		// Each click on tab five leaves MyActivity in front, so the cast holds.
		window.findViewById(R.id.mWondersGroupBarFive).performClick();
		return (MyActivity) window.getLocalActivityManager().getCurrentActivity();
	}

	/** 我的 tab, a login as from its 登录 button, and back in the main window the tab fetches the worker. */
	private MyActivity loggedInMine() {
		MyActivity mine = mineTab(main);
		// Pausing before the login and resuming after it mirrors the window going behind the login
		// screen. The wait below shows the worker is fetched once the window resumes.
		mainController.pause();
		AppHost.login(ACCOUNT, "123456");
		mainController.resume();
		assertTrue(AppHost.waitFor(() -> "王秀兰".equals(text(mine, R.id.my_name))));
		return mine;
	}

	private static Intent nextStarted() {
		// Each call takes one intent off the queue, and returns null once nothing is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Follows the activity that the app has just started, as Android would. */
	private static <T extends Activity> ActivityController<T> follow(Class<T> cls) {
		Intent intent = nextStarted();
		assertNotNull("nothing started", intent);
		// The component is checked before building, and the same intent is passed on, so its
		// extras reach the new activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		click(from, id);
		return follow(cls).get();
	}

	/** The request for a result that the action makes (earlier ones dropped first when drain). */
	private static IntentForResult asked(Activity a, boolean drain, Runnable action) {
		// The empty loop pops stale requests until none are left, so the request returned below is
		// the action's own.
		while (drain && shadowOf(a).getNextStartedActivityForResult() != null) {
			// already answered
		}
		action.run();
		// Peeking leaves the request queued for the get on the next line.
		assertTrue(AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** Runs the action and waits for the toast it should bring. */
	private static void toast(String expected, Runnable action) {
		// Comparing counts keeps an earlier toast with the same text from satisfying the wait.
		int before = ShadowToast.shownToastCount();
		action.run();
		assertTrue(expected + " / " + ShadowToast.getTextOfLatestToast(), AppHost.waitFor(
				() -> ShadowToast.shownToastCount() > before && expected.equals(ShadowToast.getTextOfLatestToast())));
	}

	private static void loginDialog(Runnable action) {
		// Comparing with the earlier dialog keeps an old session dialog from counting. If both are
		// null, the short-circuit stops before d is used.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		assertTrue(AppHost.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != before && d.isShowing() && "登录已失效，请重新登录".equals(shadowOf(d).getMessage().toString());
		}));
	}

	private static int centre(ImageView view) {
		// The centre pixel is sampled so the round image view's clipped corners do not matter. The
		// drawable must be a BitmapDrawable or the cast throws.
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static boolean near(int colour, int expected) {
		// Sums the channel differences and accepts totals under 48. For example, a JPEG red of
		// (250,2,0) against (255,0,0) gives 5+2+0=7.
		return Math.abs(Color.red(colour) - Color.red(expected)) + Math.abs(Color.green(colour) - Color.green(expected))
				+ Math.abs(Color.blue(colour) - Color.blue(expected)) < 48;
	}

	private static Bitmap picture(int colour, int size) {
		// A 4:3 landscape picture: size 320 gives 320 x 240, and 400 gives 400 x 300.
		Bitmap b = Bitmap.createBitmap(size, size * 3 / 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}

	private static void write(Bitmap b, File file) throws Exception {
		// mkdirs creates folders such as DCIM for the gallery picture. JPEG at quality 90 shifts
		// colours slightly, which is why near is used instead of equality.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Answers the crop request as the crop screen would: the picture at its data Uri, 200 x 200. */
	private static Intent cropped(IntentForResult crop) throws Exception {
		// The action and request code 9 are asserted first, so a wrong request fails here rather
		// than while reading the file.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(9, crop.requestCode);
		// getPath works on the file Uri, giving the file the test wrote for the camera or gallery.
		byte[] bytes = Files.readAllBytes(new File(crop.intent.getData().getPath()).toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return new Intent().putExtra("data", Bitmap.createScaledBitmap(shot, 200, 200, true));
	}

	/** The code that the stub drew for a phone: what the SMS would bring. */
	private String code(String phone) {
		// Appending "" turns the drawn Integer into a String; a phone with no drawn code yields
		// "null".
		return AppHost.drawnCodes(server, false).get(phone) + "";
	}

	private static JSONObject user() {
		// Empty or malformed userInfo gives an empty object, so the optString checks see ""
		// instead of throwing.
		try {
			return new JSONObject(GlobalBuffer.userInfo);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	// ---- 1. 我的 ----

	@Test
	public void mineTabLoggedOutOpensLoginThenShowsTheWorker() throws Exception {
		// Logged out, every entry, including the Login button itself, opens LoginActivity; open
		// asserts the started class each time.
		MyActivity mine = mineTab(main);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.Login).getVisibility());
		assertEquals("登录", text(mine, R.id.Login));
		int[] entries = {R.id.shezhi, R.id.ll_my_information, R.id.ll_modiftyPwd, R.id.ll_bundling, R.id.ll_serviceNumber, R.id.Login};
		for (int id : entries) {
			open(mine, id, LoginActivity.class);
		}

		loggedInMine();
		assertEquals(View.GONE, mine.findViewById(R.id.Login).getVisibility());
		assertEquals("女 68 上海市徐汇区康乐路18弄6号301室 400-000-0000", text(mine, R.id.my_sex) + " " + text(mine, R.id.my_age)
				+ " " + text(mine, R.id.my_address) + " " + text(mine, R.id.tv_servicePhone));
		XCRoundImageView head = (XCRoundImageView) mine.findViewById(R.id.my_headImg);
		assertTrue(AppHost.waitFor(() -> near(centre(head), Color.rgb(0x78, 0xA0, 0xC8)))); // the served head_default.png
		Class<?>[] pages = {InstallActivity.class, MyInformationActivity.class, ModifyLoginPWDActivity.class,
				ModiftyPhoneActivity.class};
		// pages lines up with the first four entries: shezhi, ll_my_information, ll_modiftyPwd and
		// ll_bundling.
		for (int i = 0; i < pages.length; i++) {
			open(mine, entries[i], pages[i].asSubclass(Activity.class));
		}
		// The service row starts a dial intent to the number the worker's data carries.
		click(mine, R.id.ll_serviceNumber);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL + " tel:400-000-0000", dial.getAction() + " " + dial.getData());
	}

	@Test
	public void mineTabFetchesOnceAfterLoginThenOnTheFlagAndReportsFailures() throws Exception {
		loggedInMine();
		GlobalBuffer.userInfo = "";
		mainController.pause().resume();
		AppHost.settle();
		assertEquals("", GlobalBuffer.userInfo); // no flag: no second fetch
		// With the flag set, a resume fetches again, and the flag is cleared afterwards.
		GlobalBuffer.isUpdateMine = true;
		mainController.pause().resume();
		assertTrue(AppHost.waitFor(() -> "王秀兰".equals(user().optString("name"))));
		assertFalse(GlobalBuffer.isUpdateMine);

		String token = GlobalBuffer.token;
		// A token the server rejects turns the fetch into the session-expired dialog; the real
		// token is restored before the next step.
		GlobalBuffer.token = "gone";
		GlobalBuffer.isUpdateMine = true;
		loginDialog(() -> mainController.pause().resume());
		GlobalBuffer.token = token;
		// A server address nothing answers on, so the fetch fails and the tab shows 网络错误.
		GlobalBuffer.setProperty("server", "127.0.0.1:1");
		GlobalBuffer.isUpdateMine = true;
		toast("网络错误", () -> mainController.pause().resume());
	}

	// ---- 2. 我的资料 and the guardian ----

	@Test
	public void profileShowsTheWorkerAndEditsTheGuardian() throws Exception {
		MyActivity mine = loggedInMine();
		click(mine, R.id.ll_my_information);
		ActivityController<MyInformationActivity> infoController = follow(MyInformationActivity.class);
		MyInformationActivity info = infoController.get();
		// Read in this order and joined with '|', so a row out of place shows in the one string
		// compared below.
		int[] rows = {R.id.mMyInformationName, R.id.mMyInformationGender, R.id.mMyInformationAge, R.id.mMyInformationPhone,
				R.id.mMyInformationAddress, R.id.mMyInformationKeeper, R.id.mMyInformationKeeperPhone,
				R.id.mMyInformationKeeperRelation};
		StringBuilder shown = new StringBuilder();
		for (int id : rows) {
			shown.append(text(info, id)).append('|');
		}
		assertEquals("王秀兰|女|68|" + PHONE + "|上海市徐汇区康乐路18弄6号301室|李明|13900002222|子女|", shown.toString());

		// 监护人姓名 and 监护人电话: prefilled, cleared, refused empty, then kept by the server and shown.
		Object[][] edits = {{R.id.ll_keeper, ModiftyKeeperActivity.class, "李明", "姓名不能为空", "张伟", R.id.mMyInformationKeeper},
				{R.id.ll_keeper_phone, ModiftyKeeperPhoneActivity.class, "13900002222", "电话不能为空", "13700003333",
						R.id.mMyInformationKeeperPhone}};
		// Each row holds the profile row to tap, the edit screen, its prefilled text, the toast
		// for an empty save, the new value and the profile row that must show it.
		for (Object[] e : edits) {
			Activity edit = open(info, (Integer) e[0], ((Class<?>) e[1]).asSubclass(Activity.class));
			assertEquals(e[2], text(edit, R.id.name));
			click(edit, R.id.rl_imgDelete);
			toast((String) e[3], () -> click(edit, R.id.save));
			type(edit, R.id.name, (String) e[4]);
			toast("修改成功", () -> click(edit, R.id.save));
			assertTrue(edit.isFinishing());
			// Pause and resume make the profile load again from the server, so the new value must
			// have been stored there.
			infoController.pause().resume();
			assertTrue(AppHost.waitFor(() -> e[4].equals(text(info, (Integer) e[5]))));
		}

		// Draining first drops any request still queued on the profile, so only the relation
		// picker's request is returned.
		IntentForResult asked = asked(info, true, () -> click(info, R.id.ll_keeper_relation));
		ApplicationTypeActivity types = Robolectric.buildActivity(ApplicationTypeActivity.class, asked.intent).setup().get();
		ListView list = (ListView) types.findViewById(R.id.listView);
		// The relation list has six entries, and entry 2 is 父母; the click passes 2 as both
		// position and id.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("父母", list.getAdapter().getItem(2));
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(types.isFinishing());
		// The picker's result is handed back by hand. The profile saves it at once and shows 修改成功.
		toast("修改成功", () -> shadowOf(info).receiveResult(asked.intent, shadowOf(types).getResultCode(),
				shadowOf(types).getResultIntent()));
		assertEquals("父母", text(info, R.id.mMyInformationKeeperRelation));
		infoController.pause().resume();
		assertTrue(AppHost.waitFor(() -> "父母 张伟".equals(user().optString("keeperRelation") + " " + user().optString("keeperName"))));
	}

	// ---- 3. the photo ----

	private static PopupWindow tapPhoto(MyInformationActivity info, int button) {
		// Tapping the head opens the photo menu. Any of its buttons must close it; the menu is
		// returned so callers can tell it apart from a later popup.
		click(info, R.id.head_img);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(button).performClick();
		assertFalse(pop.isShowing());
		return pop;
	}

	@Test
	public void photoFromCameraAndGalleryIsCroppedUploadedAndServedBack() throws Exception {
		loggedInMine();
		// Built directly rather than from the tab, after the login has filled GlobalBuffer.
		ActivityController<MyInformationActivity> infoController = Robolectric.buildActivity(MyInformationActivity.class).setup();
		MyInformationActivity info = infoController.get();
		ImageView head = (ImageView) info.findViewById(R.id.head_img);

		IntentForResult camera = asked(info, false, () -> tapPhoto(info, R.id.item_popupwindows_camera));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// EXTRA_OUTPUT is the content Uri from Media.call; writing to the file behind it plays the
		// camera's part.
		File shot = media.file(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		write(picture(Color.RED, 320), shot);
		// RESULT_OK with no data: the app must use the file it asked for, and it requests a crop
		// of that file's file Uri.
		IntentForResult crop = asked(info, false, () -> shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null));
		assertEquals(Uri.fromFile(shot), crop.intent.getData());
		Intent cut = cropped(crop);
		toast("修改成功", () -> shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, cut));
		assertTrue(near(centre(head), Color.RED));
		infoController.pause().resume();
		// After a reload, headIcon points under /files/upload/. The head then carries that address
		// as its tag and still shows red, so the picture comes back from the server.
		assertTrue(AppHost.waitFor(() -> user().optString("headIcon").contains("/files/upload/")));
		assertTrue(AppHost.waitFor(() -> user().optString("headIcon").equals(head.getTag()) && near(centre(head), Color.RED)));

		IntentForResult pick = asked(info, false, () -> tapPhoto(info, R.id.item_popupwindows_Photo));
		assertEquals(Intent.ACTION_PICK + " image/*", pick.intent.getAction() + " " + pick.intent.getType());
		// A gallery picture the test writes; the pick result names it by its file Uri.
		File chosen = new File(Environment.getExternalStorageDirectory(), "DCIM/blue.jpg");
		write(picture(Color.BLUE, 400), chosen);
		Intent picked = new Intent().setData(Uri.fromFile(chosen));
		IntentForResult crop2 = asked(info, false, () -> shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, picked));
		assertEquals(Uri.fromFile(chosen), crop2.intent.getData());
		Intent cut2 = cropped(crop2);
		toast("修改成功", () -> shadowOf(info).receiveResult(crop2.intent, Activity.RESULT_OK, cut2));
		assertTrue(near(centre(head), Color.BLUE));

		// 查看 shows the current photo large.
		PopupWindow menu = tapPhoto(info, R.id.item_popupwindows_show);
		// 查看 opens a second popup that holds the photo large.
		PopupWindow show = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(show != menu && show.isShowing());
		assertTrue(near(centre((ImageView) show.getContentView().findViewById(R.id.show_picture)), Color.BLUE));
	}

	@Test
	public void photoAndGuardianStopOnCancelNoCardAndALostSession() throws Exception {
		loggedInMine();
		// The worker's stored details empty: the profile still opens and its photo still offers the menu.
		String worker = GlobalBuffer.userInfo;
		GlobalBuffer.userInfo = "";
		tapPhoto(Robolectric.buildActivity(MyInformationActivity.class).setup().get(), R.id.item_popupwindows_cancel);
		GlobalBuffer.userInfo = worker;
		// The screen recreated while the camera is in front: the photo it asked for is cropped.
		ActivityController<MyInformationActivity> again = Robolectric.buildActivity(MyInformationActivity.class).setup();
		IntentForResult shot = asked(again.get(), false, () -> tapPhoto(again.get(), R.id.item_popupwindows_camera));
		File taken = media.file(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Recreated after the camera was asked for; the new instance must still know the file, and
		// it crops that file.
		again.recreate();
		IntentForResult zoom = asked(again.get(), false,
				() -> shadowOf(again.get()).receiveResult(shot.intent, Activity.RESULT_OK, null));
		assertEquals(Uri.fromFile(taken), zoom.intent.getData());

		MyInformationActivity info = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
		// With the session lost, the guardian's edits stop at the login dialog.
		String token = GlobalBuffer.token;
		GlobalBuffer.token = "gone";
		// With the session lost, the relation row shows the dialog and starts no picker.
		loginDialog(() -> click(info, R.id.ll_keeper_relation));
		assertNull(shadowOf(info).getNextStartedActivityForResult());
		Activity keeper = open(info, R.id.ll_keeper, ModiftyKeeperActivity.class);
		loginDialog(() -> click(keeper, R.id.save));
		assertFalse(keeper.isFinishing());
		// Cancel closes the edit without saving.
		click(keeper, R.id.cancel);
		assertTrue(keeper.isFinishing());
		GlobalBuffer.token = token;

		tapPhoto(info, R.id.item_popupwindows_cancel);
		IntentForResult camera = asked(info, true, () -> tapPhoto(info, R.id.item_popupwindows_camera));
		// A cancelled camera asks for no crop.
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(info).getNextStartedActivityForResult());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Removed storage stops the camera result with a toast and no crop.
		toast("SD卡不可用", () -> shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null));
		assertNull(shadowOf(info).getNextStartedActivityForResult());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		IntentForResult pick = asked(info, false, () -> tapPhoto(info, R.id.item_popupwindows_Photo));
		// A cancelled gallery result, even with a non-null intent, toasts 照片获取失败.
		toast("照片获取失败", () -> shadowOf(info).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent()));
		// A file Uri that need not exist still leads to a crop request.
		Intent picked = new Intent().setData(Uri.parse("file:///x.jpg"));
		IntentForResult crop = asked(info, false, () -> shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, picked));
		toast("取消上传", () -> shadowOf(info).receiveResult(crop.intent, Activity.RESULT_CANCELED, null));

		GlobalBuffer.token = "gone";
		Intent data = new Intent().putExtra("data", picture(Color.GREEN, 200));
		// A crop result with a picture but a lost session brings the dialog and then 提交失败;
		// isUpdateMine stays false.
		loginDialog(() -> shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, data));
		assertTrue(AppHost.waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(GlobalBuffer.isUpdateMine);
	}

	// ---- 4. 修改登录密码 ----

	@Test
	public void loginPasswordChangesAndTheNewOneLogsIn() throws Exception {
		ModifyLoginPWDActivity pwd = open(loggedInMine(), R.id.ll_modiftyPwd, ModifyLoginPWDActivity.class);
		type(pwd, R.id.mOldPasswordEdit, "123456");
		type(pwd, R.id.mNewPasswordEdit, "abc12345");
		type(pwd, R.id.mNewPasswordConfirmEdit, "abc12345");
		toast("密码修改成功", () -> click(pwd, R.id.tv_ok));
		assertTrue(pwd.isFinishing());
		// Marking the login as ended lets AppHost.login log in again, with the bound phone and the
		// new password.
		GlobalBuffer.isLogin = false;
		AppHost.login(PHONE, "abc12345");
	}

	@Test
	public void loginPasswordChecksInOrderThenTheServerRefuses() throws Exception {
		loggedInMine();
		ModifyLoginPWDActivity pwd = Robolectric.buildActivity(ModifyLoginPWDActivity.class).setup().get();
		// Each row holds the old, new and confirm passwords and the expected toast. Validation
		// runs in that order, and 5-character and 17-character new passwords are refused. Only the
		// last row reaches the server.
		String[][] steps = {
				{"", "", "", "请输入旧密码(长度为6-16)"},
				{"123456", "", "x", "请输入新密码"},
				{"123456", "abcdef", "abcdeg", "两次密码不一致"},
				{"123456", "abc12", "abc12", "新密码格式不正确，请重新输入"},
				{"123456", "abcdefghij1234567", "abcdefghij1234567", "新密码格式不正确，请重新输入"},
				{"654321", "abc12345", "abc12345", "原密码不正确"}};
		for (String[] s : steps) {
			type(pwd, R.id.mOldPasswordEdit, s[0]);
			type(pwd, R.id.mNewPasswordEdit, s[1]);
			type(pwd, R.id.mNewPasswordConfirmEdit, s[2]);
			toast(s[3], () -> click(pwd, R.id.tv_ok));
		}
		assertFalse(pwd.isFinishing());
		// After the loop the new fields still hold abc12345, so a valid old password makes the
		// request go out and meet the lost session.
		type(pwd, R.id.mOldPasswordEdit, "123456");
		GlobalBuffer.token = "gone";
		loginDialog(() -> click(pwd, R.id.tv_ok));
		assertFalse(pwd.isFinishing());
	}

	// ---- 5. 绑定手机号码修改 ----

	@Test
	public void boundPhoneChangesWithBothCodes() throws Exception {
		ModiftyPhoneActivity change = open(loggedInMine(), R.id.ll_bundling, ModiftyPhoneActivity.class);
		Button oldButton = (Button) change.findViewById(R.id.old_mabutton);
		type(change, R.id.phone_old_number, PHONE);
		// Sending a code disables the button and starts a countdown in the form N秒后重新获取.
		toast("发送验证成功!", () -> oldButton.performClick());
		assertFalse(oldButton.isEnabled());
		assertTrue(oldButton.getText().toString().matches("\\d+秒后重新获取"));
		type(change, R.id.phone_new_number, NEW_PHONE);
		toast("发送验证成功!", () -> click(change, R.id.new_mabutton));
		assertFalse(change.findViewById(R.id.new_mabutton).isEnabled());
		// The codes the server drew for each phone, as the SMS would bring them.
		type(change, R.id.old_confirm, code(PHONE));
		type(change, R.id.new_confirm, code(NEW_PHONE));
		// Idling the main looper 60 seconds runs the countdown out; the button re-enables and its
		// text resets.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(oldButton.isEnabled());
		assertEquals("重新获取验证码", oldButton.getText().toString());
		toast("修改电话成功", () -> click(change, R.id.tv_ok));
		assertTrue(change.isFinishing());
		mainController.pause().resume();
		assertTrue(AppHost.waitFor(() -> NEW_PHONE.equals(user().optString("mobilePhone"))));
	}

	@Test
	public void boundPhoneChecksThenRefusesWrongPhonesAndCodes() throws Exception {
		loggedInMine();
		ModiftyPhoneActivity change = Robolectric.buildActivity(ModiftyPhoneActivity.class).setup().get();
		// Each row fills one more field, so the toasts show the empty checks run old phone, old
		// code, new phone, new code.
		String[][] steps = {
				{"", "", "", "", "旧手机不能为空"},
				{PHONE, "", "", "", "旧验证码不能为空"},
				{PHONE, "111111", "", "", "新手机不能为空"},
				{PHONE, "111111", NEW_PHONE, "", "新验证码不能为空"}};
		for (String[] s : steps) {
			type(change, R.id.phone_old_number, s[0]);
			type(change, R.id.old_confirm, s[1]);
			type(change, R.id.phone_new_number, s[2]);
			type(change, R.id.new_confirm, s[3]);
			toast(s[4], () -> click(change, R.id.tv_ok));
		}
		// Codes go only to the worker's registered phone and to a phone that no one holds.
		type(change, R.id.phone_old_number, "13322223333");
		// An unregistered old phone and an already bound new phone are both refused, and neither
		// button is disabled because no code was sent.
		toast("该手机号未注册", () -> click(change, R.id.old_mabutton));
		type(change, R.id.phone_new_number, PHONE);
		toast("该手机号已被绑定", () -> click(change, R.id.new_mabutton));
		assertTrue(change.findViewById(R.id.old_mabutton).isEnabled() && change.findViewById(R.id.new_mabutton).isEnabled());

		type(change, R.id.phone_old_number, PHONE);
		toast("发送验证成功!", () -> click(change, R.id.old_mabutton));
		type(change, R.id.phone_new_number, NEW_PHONE);
		toast("发送验证成功!", () -> click(change, R.id.new_mabutton));
		// A code sure to differ from the drawn one: if the drawn code is 000000 the test types
		// 111111, otherwise 000000.
		type(change, R.id.old_confirm, code(PHONE).equals("000000") ? "111111" : "000000");
		type(change, R.id.new_confirm, code(NEW_PHONE));
		toast("修改电话失败", () -> click(change, R.id.tv_ok));
		assertFalse(change.isFinishing());
		// The refused change leaves the stored mobilePhone as it was.
		assertEquals(PHONE, user().optString("mobilePhone"));
	}

	// ---- 6. 设置 ----

	/** The colour that the switch draws its track in. */
	private static int track(SlipButton slip) {
		// Draws the switch into a bitmap and samples the pixel at the horizontal centre, two
		// pixels from the top.
		Bitmap b = Bitmap.createBitmap(slip.getWidth(), slip.getHeight(), Bitmap.Config.ARGB_8888);
		slip.draw(new Canvas(b));
		return b.getPixel(slip.getWidth() / 2, 2);
	}

	@Test
	public void settingsSwitchPushAndOpenSuggestionAndAbout() throws Exception {
		MyActivity mine = loggedInMine();
		InstallActivity install = open(mine, R.id.shezhi, InstallActivity.class);
		SlipButton slip = (SlipButton) install.findViewById(R.id.on);
		assertTrue(near(track(slip), Color.parseColor("#009CFF")));
		// Switching off clears NowChoose, turns push off, stores PUSH_FLAG "0" and greys the
		// track.
		slip.performClick();
		assertFalse(GlobalBuffer.NowChoose || PushManager.getInstance().isPushTurnedOn(null));
		assertEquals("0", GlobalBuffer.getProperty(InstallActivity.PUSH_FLAG));
		assertTrue(near(track(slip), Color.parseColor("#C8C8C8")));
		GlobalBuffer.NowChoose = true;
		((GlobalBuffer) RuntimeEnvironment.getApplication()).onCreate(); // the next start reads push_flag
		// Run again, the application reads the stored "0" and sets NowChoose back to false.
		assertFalse(GlobalBuffer.NowChoose);
		// Switching back on reverses all three and stores "1".
		slip.performClick();
		assertTrue(GlobalBuffer.NowChoose && PushManager.getInstance().isPushTurnedOn(null));
		assertEquals("1", GlobalBuffer.getProperty(InstallActivity.PUSH_FLAG));

		SuggestionActivity suggestion = open(install, R.id.ll_suggestion, SuggestionActivity.class);
		// An empty suggestion is refused before anything is sent.
		toast("意见不能为空", () -> click(suggestion, R.id.tv_ok));
		type(suggestion, R.id.suggest, "希望增加夜间服务");
		type(suggestion, R.id.phone, "13500001234");
		toast("提交成功", () -> click(suggestion, R.id.tv_ok));
		assertTrue(suggestion.isFinishing());

		AboutActivity about = open(install, R.id.ll_about, AboutActivity.class);
		assertEquals("关于我们", text(about, R.id.main_head_title));
		click(about, R.id.btn_back);
		assertTrue(about.isFinishing());
	}

	@Test
	public void logoutAsksThenBringsBackTheMainWindowLoggedOut() throws Exception {
		InstallActivity install = open(loggedInMine(), R.id.shezhi, InstallActivity.class);
		// Both cancel buttons of the logout dialog close it and leave the worker logged in.
		for (int id : new int[] {R.id.cancel, R.id.cancel_two}) {
			click(install, R.id.logoutBtn);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getWindow().findViewById(id).performClick();
			assertFalse(dialog.isShowing());
			assertTrue(GlobalBuffer.isLogin);
		}
		click(install, R.id.logoutBtn);
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.commit).performClick();
		assertFalse(GlobalBuffer.isLogin);
		// The concatenation equals "" only if all three are empty strings; a null would add
		// "null".
		assertEquals("", GlobalBuffer.token + GlobalBuffer.userId + GlobalBuffer.userInfo);
		assertTrue(install.isFinishing());
		Intent restart = nextStarted();
		// Masking checks these two flags without failing on any others the intent carries.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, restart.getFlags() & flags);
		assertEquals(WondersMainActivity.class.getName(), restart.getComponent().getClassName());

		// The task is cleared and the main window starts anew, every tab logged out.
		WondersMainActivity anew = Robolectric.buildActivity(WondersMainActivity.class, restart).setup().get();
		// The orders tab shows its login row.
		anew.findViewById(R.id.mWondersGroupBarFour).performClick();
		OrdersGroupActivity orders = (OrdersGroupActivity) anew.getLocalActivityManager().getCurrentActivity();
		assertEquals(View.VISIBLE, orders.findViewById(R.id.rl_login).getVisibility());
		MyActivity mineAnew = mineTab(anew);
		// Settling lets any fetch run first, so the empty name shows nothing was loaded.
		AppHost.settle();
		assertEquals(View.VISIBLE, mineAnew.findViewById(R.id.Login).getVisibility());
		assertEquals("", text(mineAnew, R.id.my_name));
		open(mineAnew, R.id.ll_my_information, LoginActivity.class);
	}

	@Test
	public void logoutRowOfMineBringsBackTheMainWindowLoggedOut() {
		MyActivity mine = loggedInMine();
		// Pops the intents left over from the login, so the nextStarted call below returns the one
		// logout starts.
		while (nextStarted() != null) {
			// what the login started
		}
		// The row logs out at once, with no dialog, and finishes the tab.
		click(mine, R.id.ll_OutLogin);
		assertFalse(GlobalBuffer.isLogin);
		assertEquals("", GlobalBuffer.token + GlobalBuffer.userId + GlobalBuffer.userInfo);
		assertTrue(mine.isFinishing());
		assertEquals(WondersMainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	// ---- 7. the two plain screens ----

	@Test
	public void addressAndPayPasswordScreensAreOnlyHeaderAndBack() {
		View profile = View.inflate(main, R.layout.my_information, null); // holds no row that would open them
		assertNull(profile.findViewById(R.id.ll_address));
		assertNull(profile.findViewById(R.id.ll_password));
		// Both screens are built directly, each checked for its title and a working back button.
		for (Class<? extends Activity> cls : List.of(ListOfAddressActivityActivity.class, ModifyPayPwdActivity.class)) {
			Activity screen = Robolectric.buildActivity(cls).setup().get();
			assertEquals(cls == ModifyPayPwdActivity.class ? "修改支付密码" : "我的地址", text(screen, R.id.main_head_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_back).getVisibility());
			click(screen, R.id.btn_back);
			assertTrue(screen.isFinishing());
		}
	}
}
