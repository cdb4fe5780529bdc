/*
 * Drives the 服务 tab and the version check through the real activities and services against the
 * stub server. Some tests put a second HTTPS server, front, between the app and the stub by
 * pointing the server property at it. The test thread changes front's fields between steps to
 * alter the versionInfo answer or cut an APK download, and front's handler counts the checks.
 * Robolectric's shadows record the started activities and services, the shown dialogs and the
 * notifications. Helpers empty those records before a step, so the next record read is the one
 * that step caused.
 */
package com.renvaVia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.WondersMainActivity;
import com.renvaVia.controller.lifeService.BuildingActivity;
import com.renvaVia.controller.lifeService.LifeServiceDetailActivity;
import com.renvaVia.controller.lifeService.LifeServiceGroupActivity;
import com.renvaVia.controller.lifeService.RecoveryActivity;
import com.renvaVia.service.UpdateService;
import com.renvaVia.service.UpdateVersionService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Issue 7: the 服务 tab and the version check, from the app's start against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class LifeAndUpdateTest {

	private static final String APK = "https://203.0.113.10:7001/yyrhpt/files/renvaVia-1.1.0.apk";
	/**
	 * These are the text colours that assertTabs expects for the selected and the unselected
	 * sub-tab.
	 */
	private static final int BLUE = Color.parseColor("#0084f2");
	private static final int GREY = Color.parseColor("#7F7F7F");

	private StubServer server;
	private Application app;

	// A server of the test's own in front of the stub: it passes every request on, counts the
	// version checks, changes fields of the versionInfo answer or refuses it, and can cut a download.
	private HttpsServer front;
	/**
	 * Written by front's handler thread and read by the test thread, or the other way round, so
	 * each one is volatile for visibility.
	 */
	private volatile int checks;
	/**
	 * Each key in this object overwrites the same key inside the response object of the
	 * versionInfo reply. An empty object lets the reply pass unchanged.
	 */
	private volatile JSONObject change = new JSONObject();
	private volatile boolean refuse;
	/**
	 * When set, an APK request gets half its bytes and then hangs until countDown, or for at most
	 * 10 s, before failing.
	 */
	private volatile CountDownLatch cut;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets a handler that is blocked in await finish before front is
		// stopped.
		if (cut != null) {
			cut.countDown();
		}
		if (front != null) {
			front.stop(0);
		}
		server.stop();
	}

	@Test
	public void serviceTabOpensStrokeRecoveryDetailThatDialsAndGoesBack() {
		WondersMainActivity main = (WondersMainActivity) AppHost.startApp();
		// The second bar opens the life-service group. Its screens are child activities of the
		// main activity's LocalActivityManager, so the current child is read from there.
		main.findViewById(R.id.mWondersGroupBarTwo).performClick();
		LifeServiceGroupActivity life = (LifeServiceGroupActivity) main.getLocalActivityManager().getCurrentActivity();
		assertEquals("生活服务", ((TextView) life.findViewById(R.id.main_head_title)).getText().toString());
		assertTabs(life, true);

		// Choosing the second sub-tab swaps the colours and the underlines, as assertTabs checks
		// with first=false.
		life.findViewById(R.id.CompensateProblem_rl).performClick();
		assertTabs(life, false);
		BuildingActivity building = (BuildingActivity) life.getLocalActivityManager().getCurrentActivity();
		assertTrue(AppHost.texts(building.getWindow().getDecorView()).contains("建设中"));

		life.findViewById(R.id.CompensateIng_rl).performClick();
		assertTabs(life, true);
		RecoveryActivity recovery = (RecoveryActivity) life.getLocalActivityManager().getCurrentActivity();
		assertTrue(AppHost.texts(recovery.getWindow().getDecorView()).contains("中风康复"));
		// The record is emptied here so that getNextStartedActivity below returns the intent the
		// click starts and not an earlier one.
		drainActivities();
		recovery.findViewById(R.id.ll_one).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LifeServiceDetailActivity.class.getName(), next.getComponent().getClassName());

		// The detail screen is built from the recorded intent, so it receives the same extras that
		// Android would pass it.
		LifeServiceDetailActivity detail = Robolectric.buildActivity(LifeServiceDetailActivity.class, next).setup().get();
		assertEquals("中风康复", ((TextView) detail.findViewById(R.id.main_head_title)).getText().toString());
		detail.findViewById(R.id.phoneLayout).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:000-0000000", dial.getDataString());
		assertFalse(detail.isFinishing());
		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void mainWindowOffersNewerVersionAndUpgradeDownloadsAndInstallsIt() throws Exception {
		AppHost.startApp();
		// The version check answers on a background request, so the dialog appears only after some
		// waiting.
		assertTrue(AppHost.waitFor(() -> updateDialog() != null));
		Dialog dialog = updateDialog();
		assertTrue(dialog.isShowing());
		assertEquals("版本更新提示", text(dialog.findViewById(R.id.dialog_custom_title)));
		assertEquals("当前版本：1.0\n最新版本：1.1.0\n1. 订单列表支持下拉刷新\n2. 修复若干问题",
				text(dialog.findViewById(R.id.content_info)));
		assertEquals("暂不升级", text(dialog.findViewById(R.id.dialog_btn_return)));
		drainServices();
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(dialog.isShowing());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateVersionService.class.getName(), start.getComponent().getClassName());
		assertEquals("1.1.0", start.getStringExtra("version"));
		assertEquals(APK, start.getStringExtra("apkPath"));
		assertNull(shadowOf(app).getNextStartedService());

		// This leaves the install intent as the first activity recorded after the download.
		drainActivities();
		UpdateVersionService service = Robolectric.buildService(UpdateVersionService.class, start).create().get();
		service.onStartCommand(start, 0, 1); // the controller's startCommand would idle past the first notice
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notice is posted under id 1000.
		Notification shown = shadowOf(nm).getNotification(1000);
		assertEquals(R.layout.notification_view, shown.contentView.getLayoutId());
		View view = shown.contentView.apply(app, new FrameLayout(app));
		assertEquals("正在下载新版本1.1.0", text(view.findViewById(R.id.tv_new_version_name)));
		assertEquals("0%", text(view.findViewById(R.id.tv_progress)));

		// The install intent arrives only once the download thread has finished writing the file.
		assertTrue(AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent install = shadowOf(app).getNextStartedActivity();
		File apk = new File(app.getExternalFilesDir(null), "renvaVia-1.1.0.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved APK must match the stub's file byte for byte, so a partial file would fail
		// here.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs", "server", "files", "renvaVia-1.1.0.apk")),
				Files.readAllBytes(apk.toPath()));
		// On success the notice is cancelled and the service stops itself.
		assertNull(shadowOf(nm).getNotification(1000));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void silentCheckRunsOncePerOpeningAndShowsNothingUnlessNewer() throws Exception {
		startFront();
		change = new JSONObject().put("versioncode", 1); // the manifest's versionCode
		drainServices();
		AppHost.startApp();
		// The app waits for checks to reach 1 and then settles before asserting it is still 1,
		// which shows one opening triggers no second check.
		assertTrue(AppHost.waitFor(() -> checks == 1));
		AppHost.settle();
		assertEquals(1, checks);
		assertNull(updateDialog());
		assertNull(shadowOf(app).getNextStartedService());
		// The silent check shows neither an up-to-date toast nor a waiting dialog, and a waiting
		// dialog would be one holding tipTextView.
		assertFalse(ShadowToast.showedToast("当前已是最新版"));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertNull(d.findViewById(R.id.tipTextView));
		}

		// The server's refusal is silent too.
		refuse = true;
		// A second opening makes a second check, so the count rises to 2.
		AppHost.startApp();
		assertTrue(AppHost.waitFor(() -> checks == 2));
		AppHost.settle();
		assertNull(updateDialog());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void notNowClosesTheOfferAndIspromptDownloadsWithoutAsking() throws Exception {
		startFront();
		drainServices();
		AppHost.startApp();
		assertTrue(AppHost.waitFor(() -> updateDialog() != null));
		Dialog dialog = updateDialog();
		// 暂不升级 only closes the dialog and starts no download.
		dialog.findViewById(R.id.dialog_btn_return).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedService());

		// With isprompt "1" the app starts UpdateService straight away and shows no offer.
		change = new JSONObject().put("isprompt", "1");
		// Without this reset, updateDialog would still find the dialog from the first opening.
		ShadowDialog.reset();
		AppHost.startApp();
		assertTrue(AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals(APK, start.getStringExtra("apkPath"));
		AppHost.settle();
		assertNull(updateDialog());
		// Two openings made exactly two checks.
		assertEquals(2, checks);
	}

	@Test
	public void downloadShowsProgressAndInstallsOnlyAWholeFile() throws Exception {
		startFront();
		// The latch is set before the service starts, so its APK request takes the cut branch of
		// answer.
		cut = new CountDownLatch(1);
		drainActivities();
		Intent start = new Intent(app, UpdateVersionService.class).putExtra("version", "1.1.0").putExtra("apkPath", APK);
		UpdateVersionService service = Robolectric.buildService(UpdateVersionService.class, start).create()
				.startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// answer declares 1000 bytes and writes 500 of them, so the notice reaches 50% and then
		// stays there while the handler waits.
		assertTrue(AppHost.waitFor(() -> "50%".equals(text(notice(nm).findViewById(R.id.tv_progress)))));
		assertEquals(50, ((ProgressBar) notice(nm).findViewById(R.id.pb_download_progress)).getProgress());
		// While downloading, the notice carries FLAG_ONGOING_EVENT.
		assertTrue((shadowOf(nm).getNotification(1000).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Releasing the latch makes answer throw, which ends the response short of its declared
		// length and fails the download.
		cut.countDown();
		assertTrue(AppHost.waitFor(() -> shadowOf(service).isStoppedBySelf()));
		// A short file is never handed to the installer, and the notice switches to the failure
		// text and drops its ongoing flag.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("下载失败", text(notice(nm).findViewById(R.id.tv_new_version_name)));
		assertEquals(0, shadowOf(nm).getNotification(1000).flags & Notification.FLAG_ONGOING_EVENT);
	}

	/**
	 * When first is true, the first sub-tab (CompensateIng) is the selected one: blue text and a
	 * visible underline, while the other has grey text and a gone underline. When first is false
	 * the two swap.
	 */
	private void assertTabs(LifeServiceGroupActivity life, boolean first) {
		assertEquals(first ? BLUE : GREY, ((TextView) life.findViewById(R.id.CompensateIng_tx)).getCurrentTextColor());
		assertEquals(first ? View.VISIBLE : View.GONE, life.findViewById(R.id.CompensateIng_line).getVisibility());
		assertEquals(first ? GREY : BLUE, ((TextView) life.findViewById(R.id.CompensateProblem_tx)).getCurrentTextColor());
		assertEquals(first ? View.GONE : View.VISIBLE, life.findViewById(R.id.CompensateProblem_line).getVisibility());
	}

	/** The version dialog (update_content inside base_dialog), if one was shown. */
	private static Dialog updateDialog() {
		// The version dialog is the one holding content_info. The method returns the first such
		// dialog shown, or null if there is none.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.content_info) != null) {
				return d;
			}
		}
		return null;
	}

	private View notice(NotificationManager nm) {
		// Applies the RemoteViews of the notification currently posted under 1000 to a fresh
		// FrameLayout, so each call reads the latest texts and progress.
		return shadowOf(nm).getNotification(1000).contentView.apply(app, new FrameLayout(app));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private void drainActivities() {
		// Each getNextStartedActivity call removes one record, so the loop ends once the record is
		// empty.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// empties the record of started activities
		}
	}

	private void drainServices() {
		// Each getNextStartedService call removes one record, so the loop ends once the record is
		// empty.
		while (shadowOf(app).getNextStartedService() != null) {
			// empties the record of started services
		}
	}

	private void startFront() throws IOException {
		// Port 0 lets the system pick a free loopback port.
		front = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Uses the stub's SSL context, so the app's HTTPS requests to front work the same way they
		// do against the stub.
		front.setHttpsConfigurator(new HttpsConfigurator(StubServer.sslContext()));
		front.createContext("/", this::answer);
		front.start();
		// toServer sends every host the app names to this property, so all of the app's requests
		// now pass through answer.
		GlobalBuffer.setProperty("server", "127.0.0.1:" + front.getAddress().getPort());
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// Only APK paths are cut, and only while cut is set; every other request is forwarded.
		if (path.endsWith(".apk") && cut != null) {
			ex.sendResponseHeaders(200, 1000);
			ex.getResponseBody().write(new byte[500]);
			// Flushing makes the first 500 bytes reach the app before the wait, so it can report
			// progress.
			ex.getResponseBody().flush();
			try {
				cut.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared before the exception ends the
				// exchange.
				Thread.currentThread().interrupt();
			}
			throw new IOException("connection cut");
		}
		// The same path and query go to the stub on its own port.
		HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + server.port() + ex.getRequestURI())
				.openConnection();
		c.setRequestMethod(ex.getRequestMethod());
		// Only these three headers are copied, and any others are dropped.
		for (String h : new String[] {"token", "userId", "Content-Type"}) {
			String v = ex.getRequestHeaders().getFirst(h);
			if (v != null) {
				c.setRequestProperty(h, v);
			}
		}
		byte[] body = ex.getRequestBody().readAllBytes();
		// Only a request with a body opens an output stream. A GET without a body stays a plain
		// GET.
		if (body.length > 0) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		byte[] out = c.getInputStream().readAllBytes();
		boolean check = path.endsWith("versionInfo.action");
		if (check) {
			try {
				// A reply without a response object raises JSONException, which is rethrown as
				// IOException.
				JSONObject reply = new JSONObject(new String(out, StandardCharsets.UTF_8));
				for (Iterator<String> keys = change.keys(); keys.hasNext();) {
					String key = keys.next();
					reply.getJSONObject("response").put(key, change.get(key));
				}
				// With refuse set, the whole body becomes a failure result, which Res.isSuccess
				// treats as not a success.
				out = (refuse ? "{\"result\":\"failure\"}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		// The length is taken from the final bytes, after any rewriting.
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
		if (check) {
			checks++; // counted once the app has the answer
		}
	}
}
