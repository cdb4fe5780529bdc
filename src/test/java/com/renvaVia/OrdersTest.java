/*
 * Exercises the 订单 tab end to end under Robolectric. It covers the login prompt, the four sub-tab
 * lists (waiting, in service, finished and all) with paging and pull to refresh, and each row's
 * buttons. It also covers cancelling, sharing, push notices, and the error, empty and
 * lapsed-session states. setUp starts the stub server and clears the static notice map and the
 * four reload flags, and each test then logs in and launches through startApp or ordersTab.
 * Helpers reach the current sub-tab page through the host's local activity manager, wait for its
 * list to fill, and read rows by binding them straight from the adapter, while drainStarted clears
 * old intents before a tap whose intent is checked.
 */
package com.renvaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvaVia.adapter.OrdersAllAdapter;
import com.renvaVia.adapter.OrdersFinishAdapter;
import com.renvaVia.adapter.OrdersReceivingAdapter;
import com.renvaVia.controller.CancelActivity;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.ListDiscussActivity;
import com.renvaVia.controller.LoginActivity;
import com.renvaVia.controller.WindowActivity;
import com.renvaVia.controller.WondersMainActivity;
import com.renvaVia.controller.order.OrderDetailActivity;
import com.renvaVia.controller.order.OrdersALLActivity;
import com.renvaVia.controller.order.OrdersFinishActivity;
import com.renvaVia.controller.order.OrdersGroupActivity;
import com.renvaVia.controller.order.OrdersNursingActivity;
import com.renvaVia.controller.order.OrdersReceivingActivity;
import com.renvaVia.util.HttpGetPost;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/** Issue 4: the 订单 tab, its four lists, the rows' buttons, cancelling, sharing and push notices. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * Label colours: BLUE for the chosen sub-tab, GREY for the other three.
	 */
	private static final int BLUE = Color.parseColor("#009cff");
	private static final int GREY = Color.parseColor("#666666");
	/**
	 * Action code of a pass-through message; pushNoticeBadgesTheNursingTabAndShowsInTheOrdersTab
	 * checks that another code is ignored.
	 */
	private static final int GET_MSG = PushDemoReceiver.GET_MSG_DATA;
	/**
	 * Base of the order service's action URLs, used to fetch and cancel the waiting orders
	 * directly in the empty-list test.
	 */
	private static final String ORDERS = "https://203.0.113.10:7001/yyrhpt/rest/users/orderAction!";

	private StubServer server;
	private ActivityController<WondersMainActivity> controller;
	private WondersMainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		PushDemoReceiver.noticeMap.clear();
		// Cancel and rating screens set these static flags. Clearing them lets tests assert that
		// an action sets them and that a refusal leaves them false.
		GlobalBuffer.isUpdateOrdersReceiving = false;
		GlobalBuffer.isUpdateOrdersAll = false;
		GlobalBuffer.isUpdateOrdersNursing = false;
		GlobalBuffer.isUpdateOrdersFinish = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- helpers ----

	/** The launcher from the manifest, kept with its controller so the main window can be paused and resumed. */
	private void startApp() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(WondersMainActivity.class, launch).setup();
		main = controller.get();
	}

	/** Logged in, the app started and the 订单 tab chosen. */
	private OrdersGroupActivity ordersTab() {
		// Logging in before the launch makes the tab open on its lists.
		AppHost.login("13800001111", "123456");
		startApp();
		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		return (OrdersGroupActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static Activity page(OrdersGroupActivity group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private static Activity subTab(OrdersGroupActivity group, int id) {
		group.findViewById(id).performClick();
		return page(group);
	}

	private static ListView list(Activity page) {
		return (ListView) page.findViewById(R.id.Compensate_listView);
	}

	/** Waits until the page's list shows at least that many rows (footer included). */
	private static ListView loaded(Activity page, int rows) {
		ListView lv = list(page);
		// count includes the footer, so a first page of ten orders reads as 11.
		assertTrue(AppHost.waitFor(() -> count(lv) >= rows));
		return lv;
	}

	/** The rows the list's adapter holds now (footer included). */
	private static int count(ListView lv) {
		// A list without an adapter counts as zero rows, so a wait can begin before the first load
		// arrives.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
	}

	private static JSONObject order(ListView lv, int position) {
		return (JSONObject) lv.getItemAtPosition(position);
	}

	/**
	 * Searches only the order rows, skipping footers. It fails the test when no row has the
	 * status, so callers use the index without checks.
	 */
	private static int find(ListView lv, String status) {
		for (int i = 0; i < count(lv) - lv.getFooterViewsCount(); i++) {
			if (order(lv, i).optString("status").equals(status)) {
				return i;
			}
		}
		throw new AssertionError("no row of status " + status);
	}

	/** A row as the list's adapter binds it. */
	private static View row(ListView lv, int position) {
		// Binding with no view to reuse gives a fresh row. Some tests pass an old row instead, to
		// check that rebinding resets it.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static boolean shown(View view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void drainStarted() {
		while (next() != null) {
			// forget what earlier steps started
		}
	}

	/**
	 * Sends a down event, ten evenly spaced moves 20 ms apart, and an up event, all at the middle
	 * of the view's width. Dragging from 500 to 100 moves 40 pixels a step.
	 */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			t += 20;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		t += 500; // the finger rests before it lifts: no fling, the list reports idle at once
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, toY, 0));
	}

	/** Drags the list up until the footer asks for the next page and that page is in, or a few times when there is none. */
	private static void scrollToBottom(ListView lv) {
		int before = count(lv);
		// Up to six drags. The loop stops once the footer reads 正在加载…, meaning a next page was
		// requested, and then waits for the row count to change.
		for (int i = 0; i < 6; i++) {
			drag(lv, lv.getHeight() - 10, 10);
			AppHost.waitFor(() -> true);
			TextView more = (TextView) lv.findViewById(R.id.listview_foot_more);
			// When no page is left the footer is gone or never shows this text, so all six drags
			// pass and the method returns without waiting.
			if (more != null && "正在加载…".equals(more.getText().toString())) {
				assertTrue(AppHost.waitFor(() -> count(lv) != before));
				return;
			}
		}
	}

	/**
	 * Checks the intent's target and builds the activity from that same intent, so its onCreate
	 * sees the extras the app sent.
	 */
	private static <T extends Activity> T follow(Class<T> cls, Intent intent) {
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	// ---- jobs ----

	@Test
	public void ordersTabAsksToLogInThenShowsFourSubTabs() {
		// Started without a login, the 订单 tab shows its login panel and hides the order lists.
		startApp();
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		// Waits for the home tab's first load before switching tabs, so the in-service rows
		// checked at the end were loaded before the login.
		assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.progress_load).getVisibility() == View.GONE));
		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		OrdersGroupActivity group = (OrdersGroupActivity) main.getLocalActivityManager().getCurrentActivity();
		assertTrue(shown(group.getWindow().getDecorView(), R.id.rl_login));
		assertFalse(shown(group.getWindow().getDecorView(), R.id.ll_order));
		drainStarted();
		group.findViewById(R.id.Login).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		AppHost.login("13800001111", "123456");
		// Pausing and resuming the main window makes the tab notice the login. It swaps the login
		// panel for the order lists, opening on the waiting sub-tab.
		controller.pause().resume();
		assertFalse(shown(group.getWindow().getDecorView(), R.id.rl_login));
		assertTrue(shown(group.getWindow().getDecorView(), R.id.ll_order));
		assertTrue(page(group) instanceof OrdersReceivingActivity);
		assertEquals(BLUE, ((TextView) group.findViewById(R.id.Receiving_tx)).getCurrentTextColor());
		assertTrue(shown(group.getWindow().getDecorView(), R.id.Receiving_line));
		// The waiting list holds statuses 0 and 1; 11 counts ten orders and the footer.
		ListView waiting = loaded(page(group), 11);
		assertEquals("0", order(waiting, 0).optString("status"));
		assertEquals("1", order(waiting, 9).optString("status"));

		// Each entry gives the tab button, its label, its underline, the page class, the row count
		// including any footer, and the statuses allowed, separated by spaces.
		Object[][] tabs = {
				{R.id.Nursing_rl, R.id.Nursing_tx, R.id.Nursing_line, OrdersNursingActivity.class, 2, "2"},
				{R.id.fininsh_rl, R.id.fininsh_tx, R.id.fininsh_line, OrdersFinishActivity.class, 4, "3 4"},
				{R.id.all_rl, R.id.all_tx, R.id.all_line, OrdersALLActivity.class, 11, "0 1 2 3 4 9"},
				{R.id.Receiving_rl, R.id.Receiving_tx, R.id.Receiving_line, OrdersReceivingActivity.class, 11, "0 1"}};
		int[] texts = {R.id.Receiving_tx, R.id.Nursing_tx, R.id.fininsh_tx, R.id.all_tx};
		for (Object[] tab : tabs) {
			Activity page = subTab(group, (Integer) tab[0]);
			assertEquals(tab[3], page.getClass());
			for (int id : texts) {
				int color = ((TextView) group.findViewById(id)).getCurrentTextColor();
				// Only the chosen tab's label is blue; the other three stay grey.
				assertEquals(id == (Integer) tab[1] ? BLUE : GREY, color);
			}
			assertTrue(shown(group.getWindow().getDecorView(), (Integer) tab[2]));
			ListView lv = loaded(page, (Integer) tab[4]);
			assertEquals((int) (Integer) tab[4], count(lv));
			for (int i = 0; i < count(lv) - lv.getFooterViewsCount(); i++) {
				// contains on the space-separated string checks each row's status: "3" passes for
				// "3 4" and "2" fails for it.
				assertTrue(((String) tab[5]).contains(order(lv, i).optString("status")));
			}
		}

		// The 护理 tab, made before the login, shows the orders in service without a pull.
		main.findViewById(R.id.mWondersGroupBarOne).performClick();
		// Back on the first tab, the page loaded before the login is expected to show a status-2
		// row.
		assertEquals("2", order(loaded(home, 2), 0).optString("status"));
	}

	@Test
	public void listPagesToItsEndReloadsOnPullAndOpensTheDetail() {
		OrdersGroupActivity group = ordersTab();
		Activity page = page(group);
		ListView lv = loaded(page, 11);
		// The first page holds ten orders plus one load-more footer.
		assertEquals(10, count(lv) - lv.getFooterViewsCount());
		assertEquals(1, lv.getFooterViewsCount());

		// Reaching the end loads a second page of two more orders and removes the footer: 12 order
		// rows, no footer.
		scrollToBottom(lv);
		assertTrue(AppHost.waitFor(() -> count(lv) == 12));
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals("DD20240516012", order(lv, 11).optString("id"));
		scrollToBottom(lv); // the end: nothing more is asked for
		assertEquals(12, count(lv));

		// Back at the top, a downward drag on the pull header reloads only the first page, giving
		// 11 rows with the footer again.
		lv.setSelection(0);
		AppHost.settle();
		drag(page.findViewById(R.id.rotate_header_list_view), 10, 800);
		assertTrue(AppHost.waitFor(() -> count(lv) == 11));
		assertEquals(1, lv.getFooterViewsCount());
		assertEquals("DD20240528001", order(lv, 0).optString("id"));

		drainStarted();
		lv.performItemClick(row(lv, 2), 2, 2);
		Intent detail = next();
		// The detail screen gets the tapped order as its JSON string in the json extra.
		assertEquals(order(lv, 2).toString(), detail.getStringExtra("json"));
		OrderDetailActivity shown = follow(OrderDetailActivity.class, detail);
		assertEquals("DD20240526003", text(shown.getWindow().getDecorView(), R.id.mOrderDetailNo));
		lv.performItemClick(null, 10, 10); // the footer opens nothing
		assertNull(next());
	}

	@Test
	public void waitingServingAndFinishedRowsAndTheirButtons() throws Exception {
		OrdersGroupActivity group = ordersTab();
		ListView waiting = loaded(page(group), 11);
		View first = row(waiting, 0);
		assertEquals("中风康复训练", text(first, R.id.order_title));
		assertEquals("DD20240528001", text(first, R.id.order_number));
		// A waiting row shows the price with two decimals and the date joined to the time slot by
		// two spaces.
		assertEquals("120.00", text(first, R.id.order_money));
		assertEquals("2024-05-28  08:00-10:00", text(first, R.id.order_date));
		ImageView image = (ImageView) first.findViewById(R.id.order_img);
		// The order image starts as icon_moren and is replaced by a downloaded bitmap.
		assertEquals(R.drawable.icon_moren, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.icon_moren));
		drainStarted();
		// On a waiting row orders_cancel opens the cancel screen with the order number.
		first.findViewById(R.id.orders_cancel).performClick();
		Intent cancel = next();
		assertEquals(CancelActivity.class.getName(), cancel.getComponent().getClassName());
		assertEquals("DD20240528001", cancel.getStringExtra("orderNo"));

		ListView nursing = loaded(subTab(group, R.id.Nursing_rl), 2);
		View serving = row(nursing, 0);
		assertEquals("张丽", text(serving, R.id.order_people));
		assertEquals("13900002222", text(serving, R.id.order_phone));
		// On an in-service row orders_pay dials the server's phone, through ACTION_DIAL with a
		// tel: URI.
		serving.findViewById(R.id.orders_pay).performClick();
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900002222", dial.getDataString());

		ListView finished = loaded(subTab(group, R.id.fininsh_rl), 4);
		// A status-3 finished row shows only a date and offers both 去分享 and 去评价.
		View toRate = row(finished, find(finished, "3"));
		assertEquals("2024-05-08", text(toRate, R.id.order_date));
		assertEquals("去分享", text(toRate, R.id.orders_cancel));
		toRate.findViewById(R.id.orders_pay).performClick();
		Intent rate = next();
		assertEquals(ListDiscussActivity.class.getName(), rate.getComponent().getClassName());
		// The rating list gets the order's sub-orders as a JSON array string in the list extra,
		// two for this order.
		assertEquals(2, new JSONArray(rate.getStringExtra("list")).length());
		toRate.findViewById(R.id.orders_cancel).performClick();
		assertEquals(WindowActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("已评", text(row(finished, find(finished, "4")), R.id.orders_pay));
		// a recycled 去评价 row bound to a rated order: its button does nothing
		finished.getAdapter().getView(find(finished, "4"), toRate, finished).findViewById(R.id.orders_pay).performClick();
		assertNull(next());
	}

	@Test
	public void allListRowsShowEachStatusAndItsButton() {
		OrdersGroupActivity group = ordersTab();
		ListView all = loaded(subTab(group, R.id.all_rl), 11);
		scrollToBottom(all);
		// Paging the all list reaches 19 rows, after which every status has at least one row for
		// find.
		assertTrue(AppHost.waitFor(() -> count(all) == 19));
		// Expected orders_pay text per status: 取消订单 for 0 and 1, blank for 2, 去评价 for 3, 已评 for 4
		// and 已撤销 for 9.
		String[][] expected = {{"0", "取消订单"}, {"1", "取消订单"}, {"2", ""}, {"3", "去评价"}, {"4", "已评"}, {"9", "已撤销"}};
		View[] rows = new View[expected.length];
		for (int i = 0; i < expected.length; i++) {
			String status = expected[i][0];
			rows[i] = row(all, find(all, status));
			assertEquals(expected[i][1], text(rows[i], R.id.orders_pay));
			// Only status 2 shows the people row, and only statuses 3 and 4 show the share button.
			assertEquals(status.equals("2"), shown(rows[i], R.id.rl_people));
			assertEquals(status.equals("3") || status.equals("4"), shown(rows[i], R.id.orders_cancel));
		}
		drainStarted();
		rows[1].findViewById(R.id.orders_pay).performClick();
		// A status-1 row's button opens the cancel screen for that row's own order.
		assertEquals(order(all, find(all, "1")).optString("id"), next().getStringExtra("orderNo"));
		rows[2].findViewById(R.id.orders_pay).performClick();
		assertEquals("tel:13900002222", next().getDataString());
		assertEquals("张丽", text(rows[2], R.id.order_people)); // the first sub-order's server
		rows[3].findViewById(R.id.orders_pay).performClick();
		assertEquals(ListDiscussActivity.class.getName(), next().getComponent().getClassName());
		rows[4].findViewById(R.id.orders_cancel).performClick();
		assertEquals(WindowActivity.class.getName(), next().getComponent().getClassName());
		// The revoked row shows its date with the time slot, while the rated row shows only a
		// date.
		assertEquals("2024-05-01  08:00-10:00", text(rows[5], R.id.order_date));
		assertEquals("2024-05-04", text(rows[4], R.id.order_date));
		// recycled rows bound to 已评 and 已撤销: their buttons do nothing
		all.getAdapter().getView(find(all, "4"), rows[3], all).findViewById(R.id.orders_pay).performClick();
		assertNull(next());
		all.getAdapter().getView(find(all, "9"), rows[1], all).findViewById(R.id.orders_pay).performClick();
		assertNull(next());
	}

	@Test
	public void cancellingMarksTheListsAndTheOrderShowsRevoked() {
		OrdersGroupActivity group = ordersTab();
		ListView waiting = loaded(page(group), 11);
		drainStarted();
		row(waiting, 0).findViewById(R.id.orders_cancel).performClick();
		CancelActivity cancel = follow(CancelActivity.class, next());
		String screen = AppHost.texts(cancel.getWindow().getDecorView());
		// The screen's joined text also serves as the failure message, so a miss shows what was on
		// screen.
		assertTrue(screen, screen.contains("订单号：DD20240528001"));
		assertTrue(screen, screen.contains("确定要取消这个订单吗"));

		// Confirming posts the cancel. On success the screen finishes, toasts, and marks the
		// waiting and all lists for reload.
		cancel.findViewById(R.id.tv_ok).performClick();
		assertTrue(AppHost.waitFor(cancel::isFinishing));
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		assertTrue(GlobalBuffer.isUpdateOrdersReceiving);
		assertTrue(GlobalBuffer.isUpdateOrdersAll);

		controller.pause().resume(); // back from the cancel screen
		// The reload drops the cancelled order: the list keeps 11 rows but now starts with the
		// next order, and the flag is cleared.
		assertTrue(AppHost.waitFor(() -> count(waiting) == 11 && "DD20240527002".equals(order(waiting, 0).optString("id"))));
		assertFalse(GlobalBuffer.isUpdateOrdersReceiving);
		ListView all = loaded(subTab(group, R.id.all_rl), 11);
		// In the all list the cancelled order stays first, now labelled 已撤销.
		assertEquals("DD20240528001", order(all, 0).optString("id"));
		assertEquals("已撤销", text(row(all, 0), R.id.orders_pay));
	}

	@Test
	public void sharingHandsATextToTheShareSheetAndCloses() {
		OrdersGroupActivity group = ordersTab();
		ListView finished = loaded(subTab(group, R.id.fininsh_rl), 4);
		drainStarted();
		row(finished, find(finished, "4")).findViewById(R.id.orders_cancel).performClick();
		WindowActivity share = follow(WindowActivity.class, next());
		// The share screen starts a chooser that wraps a plain-text ACTION_SEND, and finishes
		// itself in the same step.
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
		assertTrue(share.isFinishing());
	}

	@Test
	public void pushNoticeBadgesTheNursingTabAndShowsInTheOrdersTab() throws Exception {
		AppHost.login("13800001111", "123456");
		startApp();
		View badge = main.findViewById(R.id.mWondersGroupBarOneWarningImage);
		assertFalse(badge.isShown());
		push(10002, "{\"title\":\"ignored\",\"content\":\"x\"}"); // not a pass-through message
		push(GET_MSG, "{\"title\":\"新订单\",\"content\":\"first\"}");
		push(GET_MSG, "{\"title\":\"新订单\",\"content\":\"您有一个新的订单待接单\"}");
		// Two messages with the same title leave one entry, the later content replacing the
		// earlier.
		assertEquals(Collections.singletonMap("新订单", "您有一个新的订单待接单"), PushDemoReceiver.noticeMap);
		assertEquals(View.VISIBLE, badge.getVisibility());

		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		// Opening the 订单 tab shows the stored notice in a dialog and empties the map.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("新订单", text(dialog.getWindow().getDecorView(), R.id.mNoticeDialogTitle));
		assertEquals("您有一个新的订单待接单", text(dialog.getWindow().getDecorView(), R.id.mNoticeDialogContent));
		assertTrue(PushDemoReceiver.noticeMap.isEmpty());
		dialog.findViewById(R.id.mNoticeDialogConfirmBtn).performClick();
		assertFalse(dialog.isShowing());
		// Dismissing the dialog leaves the badge in place; only visiting the first tab hides it.
		assertEquals(View.VISIBLE, badge.getVisibility());

		main.findViewById(R.id.mWondersGroupBarOne).performClick();
		assertEquals(View.GONE, badge.getVisibility());

		push(GET_MSG, "{\"title\":\"订单变更\",\"content\":\"later\"}"); // after the 订单 tab was opened
		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		Dialog late = ShadowDialog.getLatestDialog();
		// A notice that arrives later shows in a new dialog on the next visit.
		assertTrue(late != dialog && late.isShowing());
		assertEquals("later", text(late.getWindow().getDecorView(), R.id.mNoticeDialogContent));
		assertTrue(PushDemoReceiver.noticeMap.isEmpty());
	}

	/** The push service's message broadcast, as the SDK sends it. */
	private static void push(int action, String payload) {
		// The broadcast carries the action code as an int extra and the JSON payload as bytes.
		// AppHost.settle runs before callers read the receiver's effects.
		Intent intent = new Intent(PushDemoReceiver.ACTION);
		intent.putExtra("action", action);
		intent.putExtra("payload", payload.getBytes());
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		AppHost.settle();
	}

	// ---- rules underneath ----

	@Test
	public void listsShowErrorAndEmptyStatesAndATapTriesAgain() throws Exception {
		OrdersGroupActivity group = ordersTab();
		loaded(page(group), 11);
		String live = GlobalBuffer.getProperty("server");
		// Pointing the server property at an unreachable address makes every list request fail, so
		// each sub-tab shows its network-error panel and hides its list.
		GlobalBuffer.setProperty("server", "127.0.0.1:1");
		int[] tabs = {R.id.Receiving_rl, R.id.Nursing_rl, R.id.fininsh_rl, R.id.all_rl};
		for (int tab : tabs) {
			Activity page = subTab(group, tab);
			View decor = page.getWindow().getDecorView();
			assertTrue(AppHost.waitFor(() -> shown(decor, R.id.ll_neterror)));
			assertFalse(shown(decor, R.id.Compensate_listView));
		}
		GlobalBuffer.setProperty("server", live);
		Activity all = page(group);
		all.findViewById(R.id.ll_neterror).performClick(); // a tap tries again
		ListView allList = loaded(all, 11);
		assertTrue(allList.isShown());
		assertFalse(shown(all.getWindow().getDecorView(), R.id.ll_neterror));

		// every waiting order cancelled: the waiting list is empty
		HttpGetPost http = new HttpGetPost(main);
		// A direct HttpGetPost client fetches up to 20 waiting orders of types 0 and 1 and cancels
		// each one, so the server has none left. Each cancel must answer with status 1.
		JSONArray waiting = new JSONObject(http.getContent(ORDERS + "currentOrder.action?pageIndex=0&pageSize=20&type=0,1", 1))
				.getJSONArray("response");
		for (int i = 0; i < waiting.length(); i++) {
			String no = waiting.getJSONObject(i).getString("id");
			assertTrue(http.http_post(ORDERS + "cancelOrder.action", Collections.singletonMap("orderNo", no)).contains("\"status\":\"1\""));
		}
		Activity empty = subTab(group, R.id.Receiving_rl); // the page kept from above, still showing the error
		View decor = empty.getWindow().getDecorView();
		assertTrue(shown(decor, R.id.ll_neterror));
		empty.findViewById(R.id.ll_neterror).performClick();
		// Retrying with no orders left shows the empty panel and a 没有数据 toast, and still hides the
		// list.
		assertTrue(AppHost.waitFor(() -> shown(decor, R.id.ll_load_empty)));
		assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(decor, R.id.Compensate_listView));
		// The recorded toast count lets the next wait see that a tap on the empty panel asks again
		// and toasts again.
		int toasts = ShadowToast.shownToastCount();
		empty.findViewById(R.id.ll_load_empty).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts && shown(decor, R.id.ll_load_empty)));
	}

	@Test
	public void aListScrolledWhileItReloadsOnReturnKeepsWorking() {
		OrdersGroupActivity group = ordersTab();
		// For the all and waiting tabs, the flags force a reload on resume and the list is dragged
		// before its first page is back. The list must still end at 11 rows.
		for (int tab : new int[] {R.id.all_rl, R.id.Receiving_rl}) {
			ListView lv = loaded(subTab(group, tab), 11);
			GlobalBuffer.isUpdateOrdersAll = true; // as a rating or a cancel marks the lists
			GlobalBuffer.isUpdateOrdersReceiving = true;
			controller.pause().resume();
			drag(lv, lv.getHeight() - 10, 10); // the worker scrolls before the first page is in again
			assertTrue(AppHost.waitFor(() -> count(lv) == 11));
		}
	}

	@Test
	public void rowsWhoseSubOrdersAreMissingOrEmptyBind() throws Exception {
		// One sub-order with a date, time slot, end time and server name, given as the JSON string
		// that orderList holds.
		String dated = "[{\"yytime\":\"2024-05-28 08:00:00\",\"yysjd\":\"08:00-10:00\",\"endtime\":\"2024-05-08 10:00:00\","
				+ "\"servername\":\"张丽\"}]";
		List<JSONObject> orders = new ArrayList<>();
		// For each status three orders: one with that sub-order, one with no orderList and one
		// with an empty array.
		for (String status : new String[] {"0", "1", "2", "3", "4", "9"}) {
			orders.add(new JSONObject().put("status", status).put("orderList", dated));
			orders.add(new JSONObject().put("status", status));
			orders.add(new JSONObject().put("status", status).put("orderList", "[]"));
		}
		// The activities are only created, not shown, because the adapters are called directly
		// here.
		OrdersReceivingActivity receiving = Robolectric.buildActivity(OrdersReceivingActivity.class).create().get();
		OrdersFinishActivity finish = Robolectric.buildActivity(OrdersFinishActivity.class).create().get();
		ListView lv = new ListView(receiving);
		BaseAdapter[] adapters = {new OrdersAllAdapter(receiving, orders, lv), new OrdersReceivingAdapter(receiving, orders, lv),
				new OrdersFinishAdapter(finish, orders, lv)};
		for (BaseAdapter adapter : adapters) {
			// Each row is first bound to the order that has a sub-order, then reused for the two
			// that have none. Rebinding must not throw, and it must clear the filled fields.
			for (int i = 0; i < orders.size(); i += 3) {
				View row = adapter.getView(i, null, lv);
				for (int k = 1; k <= 2; k++) {
					adapter.getView(i + k, row, lv); // a recycled row bound to an order without sub-orders
					if (adapter instanceof OrdersReceivingAdapter) {
						assertEquals("", text(row, R.id.order_date));
					} else if (adapter instanceof OrdersAllAdapter && i == 6) {
						assertEquals("", text(row, R.id.order_people)); // status 2: no server
					}
				}
			}
		}
	}

	@Test
	public void eachListAsksToLogInAgainWhenTheSessionLapses() {
		AppHost.login("13800001111", "123456");
		startApp();
		AppHost.settle();
		// The token lapses only after the launch, so the home tab loads normally. The 订单 tab and
		// each of its sub-tabs then get a lapsed answer and show the login alert.
		GlobalBuffer.token = "lapsed";
		ShadowAlertDialog.reset();
		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		OrdersGroupActivity group = (OrdersGroupActivity) main.getLocalActivityManager().getCurrentActivity();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		for (int tab : new int[] {R.id.Nursing_rl, R.id.fininsh_rl, R.id.all_rl, R.id.Receiving_rl}) {
			// Reset before each tab so that the wait passes only on that tab's own alert.
			ShadowAlertDialog.reset();
			subTab(group, tab);
			assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("登录已失效，请重新登录", shadowOf(login).getMessage().toString());
		}
		drainStarted();
		// The alert's positive button leads to the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void cancelRefusalsLeaveTheScreenAndTheLists() {
		AppHost.login("13800001111", "123456");
		String[][] cases = {
				{"DD20240512013", null, "该订单当前状态不能撤销"}, // in service: the server refuses
				{"DD20240528001", "127.0.0.1:1", "取消失败"}, // the server unreachable
		};
		String live = GlobalBuffer.getProperty("server");
		for (String[] c : cases) {
			// null keeps the live server; the other case points at an unreachable address.
			GlobalBuffer.setProperty("server", c[1] == null ? live : c[1]);
			CancelActivity cancel = Robolectric.buildActivity(CancelActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), CancelActivity.class).putExtra("orderNo", c[0])).setup().get();
			cancel.findViewById(R.id.tv_ok).performClick();
			assertTrue(AppHost.waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast())));
			// A refusal or a failure keeps the cancel screen open and sets neither reload flag.
			assertFalse(cancel.isFinishing());
			assertFalse(GlobalBuffer.isUpdateOrdersReceiving || GlobalBuffer.isUpdateOrdersAll);
		}
		GlobalBuffer.setProperty("server", live);
		// With the live server back, a lapsed token answers the cancel with the login alert, and
		// the screen stays open.
		GlobalBuffer.token = "lapsed";
		CancelActivity cancel = Robolectric.buildActivity(CancelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CancelActivity.class).putExtra("orderNo", "DD20240528001")).setup().get();
		cancel.findViewById(R.id.tv_ok).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("登录已失效，请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(cancel.isFinishing());
	}
}
