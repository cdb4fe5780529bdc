/*
 * Drives the 订单 tab of the main window under Robolectric against a stub server, and checks one
 * order's detail screen and the screens it leads to: the fee-address map, the photo grid, a
 * sub-order's work order, the multi-page service record, an item's comment and the rating flow.
 * Every test starts from setUp, which logs in, launches the launcher activity, picks the 订单 tab
 * and drains the started-activity queue, so next() in a test sees only intents from that test's
 * own taps. The helpers chain together. list loads a sub-tab, openOrder taps a row and follows the
 * intent, and openWorkOrder and openRecord go one level deeper. page, items and selection then
 * read a record page's ticks as a string of 1s and 0s.
 */
package com.renvaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvaVia.controller.CommittedImagesActivity;
import com.renvaVia.controller.DiscussActivity;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.ListDiscussActivity;
import com.renvaVia.controller.WondersMainActivity;
import com.renvaVia.controller.operationStep.CommentActivity;
import com.renvaVia.controller.operationStep.MedicalOptionBaseActivity;
import com.renvaVia.controller.order.AddressMapActivity;
import com.renvaVia.controller.order.OrderDetailActivity;
import com.renvaVia.controller.order.OrderWorkDetailActivity;
import com.renvaVia.controller.order.OrdersGroupActivity;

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
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 5: an order's detail, fee address, photos, work order, service record, comment and rating. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

	/**
	 * Started fresh for each test and stopped in tearDown;
	 * recordAndRatingRequestsReportALostSessionOrAFailure also stops it partway through so that
	 * later requests fail.
	 */
	private StubServer server;
	/**
	 * Kept so that backToMain can pause this same main-window instance and hand it a new intent.
	 */
	private ActivityController<WondersMainActivity> controller;
	private WondersMainActivity main;
	/**
	 * Host of the 订单 tab; its local activity manager holds whichever sub-tab page is current.
	 */
	private OrdersGroupActivity group;

	@Before
	public void setUp() throws Exception {
		server = AppHost.startServer();
		// The notice map and the reload flags are static, so they would carry over between tests.
		// Clearing them lets the rating test assert that a successful post sets both flags.
		PushDemoReceiver.noticeMap.clear();
		GlobalBuffer.isUpdateOrdersFinish = false;
		GlobalBuffer.isUpdateOrdersAll = false;
		// Logging in before the launch makes the 订单 tab open on its lists rather than on its login
		// panel.
		AppHost.login("13800001111", "123456");
		Context context = RuntimeEnvironment.getApplication();
		// Launching through the manifest's launcher intent, as the home screen would.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(WondersMainActivity.class, launch).setup();
		main = controller.get();
		// The fourth bar button swaps the main window's content to the orders host, which the cast
		// on the next line relies on.
		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		group = (OrdersGroupActivity) main.getLocalActivityManager().getCurrentActivity();
		// Login and launch may have queued activity starts, and emptying the queue keeps follow()
		// from taking one of them by mistake.
		while (next() != null) {
			// forget what logging in started
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// ---- helpers ----

	private static Intent next() {
		// Removes and returns the oldest intent the application started, or null when none is
		// queued, so each call uses up one entry.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Fails unless the next started intent targets cls. It then builds that activity from the
	 * intent through create, start and resume, so the screen reads the same extras the app sent.
	 */
	private static <T extends Activity> T follow(Class<T> cls) {
		Intent intent = next();
		assertNotNull("nothing started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for a request's answer to start the next screen, then follows it. */
	private static <T extends Activity> T await(Class<T> cls) {
		// peekNextStartedActivity leaves the intent queued for follow to take. The screen is
		// started only once the request answers, hence the wait.
		assertTrue(AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		return follow(cls);
	}

	/** The list of one of the 订单 tab's sub-tabs, loaded. */
	private ListView list(int tab) {
		// The page is looked up after the click, because the click is what swaps the chosen
		// sub-tab page in.
		group.findViewById(tab).performClick();
		ListView lv = (ListView) group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.Compensate_listView);
		// The list must hold more rows than footers, so a list showing only its load-more footer
		// does not count as loaded.
		assertTrue(AppHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getFooterViewsCount()));
		return lv;
	}

	/** Taps a row of a sub-tab's list: the order's detail. */
	private OrderDetailActivity openOrder(int tab, int position) {
		ListView lv = list(tab);
		// performItemClick gets a freshly bound row view, the position, and the position again as
		// the id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		return follow(OrderDetailActivity.class);
	}

	/** The 已完成 tab's first order (DD20240508015: 待评价, fee address, photos, two sub-orders by 张丽). */
	private OrderDetailActivity openRatedOrder() {
		return openOrder(R.id.fininsh_rl, 0);
	}

	private static OrderWorkDetailActivity openWorkOrder(OrderDetailActivity detail, int position) {
		// On the detail screen R.id.listView lists the order's sub-orders, and tapping one opens
		// its work order.
		ListView subs = (ListView) detail.findViewById(R.id.listView);
		subs.performItemClick(subs.getAdapter().getView(position, null, subs), position, position);
		return follow(OrderWorkDetailActivity.class);
	}

	private static MedicalOptionBaseActivity openRecord(Activity from, int button) {
		// The record screen is started only after a request answers, so await is used. The pager
		// must then hold at least one page child before callers read pages.
		from.findViewById(button).performClick();
		MedicalOptionBaseActivity record = await(MedicalOptionBaseActivity.class);
		ViewPager vp = (ViewPager) record.findViewById(R.id.viewpager);
		assertTrue(AppHost.waitFor(() -> vp.getAdapter() != null && vp.getChildCount() > 0));
		return record;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Robolectric's shadow records which resource id a drawable was created from, and the tests
	 * use that id to tell icons and backgrounds apart.
	 */
	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** Shows page k of the service record and returns that page's view as laid out on screen. */
	private static View page(MedicalOptionBaseActivity record, int k) {
		// A page counts as shown once the pager has scrolled to k times its width and one child's
		// left edge sits at that offset. With a 480-pixel pager, page 3 is the child whose left is
		// 1440 while getScrollX() is 1440. The one-element array lets the lambda hand the found
		// view back out.
		ViewPager vp = (ViewPager) record.findViewById(R.id.viewpager);
		// false turns smooth scrolling off, so the offset jumps straight to the page.
		vp.setCurrentItem(k, false);
		View[] shown = new View[1];
		assertTrue("page " + k + " not shown", AppHost.waitFor(() -> {
			for (int i = 0; i < vp.getChildCount(); i++) {
				if (vp.getChildAt(i).getLeft() == vp.getScrollX() && vp.getScrollX() == k * vp.getWidth()) {
					shown[0] = vp.getChildAt(i);
				}
			}
			return shown[0] != null;
		}));
		return shown[0];
	}

	private static ViewGroup items(View page) {
		return (ViewGroup) page.findViewById(R.id.mOptionPageLayoutContent);
	}

	private static boolean selected(View item) {
		// An item counts as ticked only when its select button's image was created from
		// icon_gouxuan; any other image counts as unticked.
		return resId(((ImageView) item.findViewById(R.id.mMedicalListItemSelectBtn)).getDrawable()) == R.drawable.icon_gouxuan;
	}

	/**
	 * Gives one character per item in layout order, '1' for ticked and '0' for not. A three-item
	 * page with only its last two items ticked gives "011".
	 */
	private static String selection(View page) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < items(page).getChildCount(); i++) {
			out.append(selected(items(page).getChildAt(i)) ? '1' : '0');
		}
		return out.toString();
	}

	/** The 去评价 screen of the 已完成 tab's first order. */
	private ListDiscussActivity openRatingList() {
		ListView lv = list(R.id.fininsh_rl);
		// On a finished row the orders_pay button opens the rating list, whereas tapping the row
		// itself opens the detail.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.orders_pay).performClick();
		return follow(ListDiscussActivity.class);
	}

	private static View ratingRow(ListDiscussActivity screen, int position) {
		ListView lv = (ListView) screen.findViewById(R.id.listView_discuss);
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * Sets the stars and the text, then presses add_ok. The screen checks and posts them, so
	 * callers wait for the outcome instead of assuming it.
	 */
	private static void rate(DiscussActivity discuss, int stars, String text) {
		((RatingBar) discuss.findViewById(R.id.rb_appraise_love)).setRating(stars);
		((EditText) discuss.findViewById(R.id.et_evaluation_description)).setText(text);
		discuss.findViewById(R.id.add_ok).performClick();
	}

	/** The main window comes back with the intent the rating screen sent, as a singleTask activity does. */
	private void backToMain(Intent intent) {
		// pause, newIntent and then resume is the lifecycle an already running singleTask activity
		// goes through when an intent brings it back to the front.
		controller.pause().newIntent(intent).resume();
		AppHost.settle();
	}

	// ---- jobs ----

	@Test
	public void orderDetailShowsTheOrderAndItsSubOrders() {
		// This order has a fee address, photos and two sub-orders, so every optional row of the
		// detail is expected to be visible.
		OrderDetailActivity detail = openRatedOrder();
		View root = detail.getWindow().getDecorView();
		assertEquals("待评价", text(detail, R.id.mMyInformationName));
		// The flow image is a background and is matched by the resource it was created from:
		// bg_wancheng for a 待评价 order.
		assertEquals(R.drawable.bg_wancheng, resId(detail.findViewById(R.id.order_liuchengImg).getBackground()));
		assertEquals("DD20240508015", text(detail, R.id.mOrderDetailNo));
		assertEquals("已付款", text(detail, R.id.mOrderDetailFeeisPay));
		assertEquals("中风康复训练", text(detail, R.id.order_content));
		assertEquals("李明", text(detail, R.id.order_people));
		assertEquals("上海市徐汇区康乐路18弄6号301室", text(detail, R.id.order_address));
		assertEquals("13900002222", text(detail, R.id.order_phone));
		assertTrue(shown(root, R.id.rl_order_fee_address));
		assertEquals("上海市徐汇区康乐路18弄6号301室", text(detail, R.id.mOrderDetailFeeAddress));
		assertTrue(shown(root, R.id.rl_order_material));

		ListView subs = (ListView) detail.findViewById(R.id.listView);
		// The second row is bound straight from the adapter, so the check does not depend on what
		// fits on screen.
		assertEquals(2, subs.getAdapter().getCount());
		View second = subs.getAdapter().getView(1, null, subs);
		assertEquals("GD2024050801502", ((TextView) second.findViewById(R.id.order_gongnumber)).getText().toString());
		assertEquals("张丽", ((TextView) second.findViewById(R.id.order_gongname)).getText().toString());
		// ll_doctor shows when the sub-order has an assigned server; the waiting order in
		// detailShowsEachStatusAndOnlyTheRowsTheOrderHas hides it.
		assertTrue(shown(second, R.id.ll_doctor));
	}

	@Test
	public void feeAddressRowOpensTheAddressScreen() {
		OrderDetailActivity detail = openRatedOrder();
		// The fee-address row opens the map screen under its own title, with the same address the
		// detail showed.
		detail.findViewById(R.id.rl_order_fee_address).performClick();
		AddressMapActivity map = follow(AddressMapActivity.class);
		assertEquals("收费地址", text(map, R.id.main_head_title));
		assertEquals("上海市徐汇区康乐路18弄6号301室", text(map, R.id.mAddressMapText));
	}

	@Test
	public void photosRowShowsEachImageOfTheOrder() {
		OrderDetailActivity detail = openRatedOrder();
		detail.findViewById(R.id.rl_order_material).performClick();
		CommittedImagesActivity photos = follow(CommittedImagesActivity.class);
		assertEquals("图片资料", text(photos, R.id.mImagesEditorName));
		GridView grid = (GridView) photos.findViewById(R.id.mImagesEditorGridview);
		// The grid holds one cell per image of the order, two here.
		assertEquals(2, grid.getAdapter().getCount());
		// Each cell shows the stub's 160x120 picture once LoadImageB has it, in place of default_s.
		assertTrue(AppHost.waitFor(() -> {
			for (int i = 0; i < 2; i++) {
				// getChildAt returns null until the grid has laid the cell out, so a null cell
				// just means keep waiting.
				View cell = grid.getChildAt(i);
				if (cell == null || !(((ImageView) cell).getDrawable() instanceof BitmapDrawable)
						|| ((BitmapDrawable) ((ImageView) cell).getDrawable()).getBitmap().getWidth() != 160) {
					return false;
				}
			}
			return true;
		}));
	}

	@Test
	public void subOrderOpensItsWorkOrderAndItsRecord() {
		// The work order has a server, so the server panel shows and the form title reads 服务过程记录;
		// an unserved work order shows 服务流程 instead.
		OrderWorkDetailActivity work = openWorkOrder(openRatedOrder(), 0);
		View root = work.getWindow().getDecorView();
		assertEquals("待评价", text(work, R.id.order_status));
		assertEquals("GD2024050801501", text(work, R.id.order_dingnumber));
		assertTrue(shown(root, R.id.ll_doctor));
		assertEquals("张丽", text(work, R.id.work_name));
		assertEquals("女", text(work, R.id.work_sex));
		assertEquals("13700003333", text(work, R.id.work_phone));
		assertEquals("中风后康复训练、关节活动训练", text(work, R.id.work_goodAt));
		assertEquals("服务过程记录", text(work, R.id.iv_form_title));
		ImageView photo = (ImageView) work.findViewById(R.id.work_img);
		// The server's photo starts as default_head and is replaced once the picture has loaded.
		assertTrue(AppHost.waitFor(() -> resId(photo.getDrawable()) != R.drawable.default_head));

		work.findViewById(R.id.ll_history).performClick();
		// The intent is peeked and then taken with next() rather than followed, so its extras are
		// read without building the record screen.
		assertTrue(AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Intent form = next();
		assertEquals(MedicalOptionBaseActivity.class.getName(), form.getComponent().getClassName());
		// The record screen gets the form type, the work-order number and the recorded values as
		// string extras. The values include the blood-pressure entry that the record's second page
		// shows.
		assertEquals("1001", form.getStringExtra(MedicalOptionBaseActivity.TYPE_ID_FLAG));
		assertEquals("GD2024050801501", form.getStringExtra("workOrderNo"));
		assertTrue(form.getStringExtra("workOrderValues").contains("血压 130"));
	}

	@Test
	public void serviceRecordPagesThroughTheStepsFillingEachOnce() {
		// Opened from the work order's history button; the record pages through five steps.
		MedicalOptionBaseActivity record = openRecord(openWorkOrder(openRatedOrder(), 0), R.id.ll_history);
		assertEquals("中风康复训练操作步骤", text(record, R.id.main_head_title));
		assertEquals(5, ((ViewPager) record.findViewById(R.id.viewpager)).getAdapter().getCount());
		int[] heads = {R.drawable.bg_shengmenzhunbei, R.drawable.bg_pinggu, R.drawable.bg_caozuozhunbei,
				R.drawable.bg_caozuoguocheng, R.drawable.bg_caozuohou};
		String[] firstItems = {"核对服务对象", "评估肢体活动度", "协助取舒适体位", "被动关节活动", "观察训练后反应"};
		String[] marks = {"11", "111", "11", "110", "10"}; // the seed's record of GD2024050801501
		// Each page is shown in turn and checked for its step header image, its first item's title
		// and which items the saved record ticked.
		for (int k = 0; k < 5; k++) {
			View page = page(record, k);
			assertEquals(heads[k], resId(((ImageView) page.findViewById(R.id.mOptionPageLayoutHead)).getDrawable()));
			View first = items(page).getChildAt(0);
			assertEquals(firstItems[k], ((TextView) first.findViewById(R.id.mMedicalListItemTitle)).getText().toString());
			assertEquals(marks[k], selection(page));
		}
		View step1 = page(record, 0);
		assertEquals(2, items(step1).getChildCount()); // shown again: not filled a second time
		// AppHost.texts gives the item's texts one per line: its title and three sub-items. Any 备注
		// label is dropped before comparing.
		assertEquals("核对服务对象\n姓名\n身份证号\n服务内容\n", AppHost.texts(
				items(step1).getChildAt(0)).replace("备注\n", ""));

		// Item 1 of the last page is unticked in the record ("10"). Tapping its select button must
		// leave it unticked and start nothing.
		View last = items(page(record, 4)).getChildAt(1);
		last.findViewById(R.id.mMedicalListItemSelectBtn).performClick(); // the listener does nothing
		assertFalse(selected(last));
		assertNull(next());
	}

	@Test
	public void commentShowsTheItemTheStepsMemoAndPicture() {
		MedicalOptionBaseActivity record = openRecord(openWorkOrder(openRatedOrder(), 0), R.id.ll_history);
		// Item 2 of page 1 is the blood-pressure item whose value the work order's extras carried.
		View bloodPressure = items(page(record, 1)).getChildAt(2);
		bloodPressure.findViewById(R.id.mMedicalListItemCommentBtn).performClick();
		CommentActivity comment = follow(CommentActivity.class);
		assertEquals("中风康复训练操作步骤", text(comment, R.id.main_head_title));
		assertEquals("测量血压", text(comment, R.id.mCommentTitle));
		assertEquals("血压 130/85", text(comment, R.id.mCommentText));
		assertEquals(R.drawable.bg_pinggu, resId(((ImageView) comment.findViewById(R.id.mCommentHeadIcon)).getDrawable()));
		// The comment screen lists the item's options, and the three expected ones are checked as
		// one substring of the joined texts, in order.
		assertTrue(AppHost.texts(comment.findViewById(R.id.mCommentContentLayout)).contains("正常\n偏高\n偏低\n"));
	}

	@Test
	public void ratingASubOrderPostsItAndBringsBackTheOrdersTab() {
		ListDiscussActivity ratings = openRatingList();
		assertEquals("评价中心", text(ratings, R.id.main_head_title));
		View row = ratingRow(ratings, 0);
		assertEquals("中风康复训练", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// A sub-order not yet rated shows 去评价, and its rl_discuss row opens the rating screen.
		assertEquals("去评价", ((TextView) row.findViewById(R.id.tx_discuss)).getText().toString());
		row.findViewById(R.id.rl_discuss).performClick();
		DiscussActivity discuss = follow(DiscussActivity.class);
		assertTrue(shown(discuss.getWindow().getDecorView(), R.id.ll_doctor));
		assertEquals("张丽", text(discuss, R.id.discuss_name));
		// The rating screen shows the server's age, title and count of services.
		assertEquals("35", text(discuss, R.id.discuss_age));
		assertEquals("康复治疗师", text(discuss, R.id.discuss_doctor));
		assertEquals("126次", text(discuss, R.id.discuss_wufu_count));

		// The rating screen's form button opens the same service record, and page 3 carries the
		// same ticks as the work order's record.
		MedicalOptionBaseActivity record = openRecord(discuss, R.id.ll_form);
		assertEquals("110", selection(page(record, 3)));

		rate(discuss, 4, "训练认真");
		// A successful post finishes both the rating screen and the list it came from, marks the
		// finished and all lists for reload, and starts the main window with a from extra.
		assertTrue(AppHost.waitFor(discuss::isFinishing));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ratings.isFinishing());
		assertTrue(GlobalBuffer.isUpdateOrdersFinish);
		assertTrue(GlobalBuffer.isUpdateOrdersAll);
		Intent back = next();
		assertEquals(WondersMainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("DiscussActivity", back.getStringExtra("from"));
		backToMain(back);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof OrdersGroupActivity);
		// The 订单 bar text is blue, 0xff009cff, the same colour OrdersTest parses from #009cff.
		// This shows the main window came back on the orders tab.
		assertEquals(0xff009cff, ((TextView) main.findViewById(R.id.mWondersGroupBarFourText)).getCurrentTextColor());
	}

	// ---- rules ----

	@Test
	public void detailShowsEachStatusAndOnlyTheRowsTheOrderHas() {
		// Orders of different statuses give different status texts and flow images. The
		// fee-address and photo rows appear only when the order has that data.
		OrderDetailActivity waiting = openOrder(R.id.Receiving_rl, 0); // status 0, unpaid, no server yet
		assertEquals("待接单", text(waiting, R.id.mMyInformationName));
		assertEquals(R.drawable.bg_jiedan, resId(waiting.findViewById(R.id.order_liuchengImg).getBackground()));
		assertEquals("未付款", text(waiting, R.id.mOrderDetailFeeisPay));
		View root = waiting.getWindow().getDecorView();
		assertFalse(shown(root, R.id.rl_order_fee_address));
		assertFalse(shown(root, R.id.rl_order_material));
		ListView subs = (ListView) waiting.findViewById(R.id.listView);
		// A status-0 order has no server yet, so its sub-order row hides ll_doctor.
		assertFalse(shown(subs.getAdapter().getView(0, null, subs), R.id.ll_doctor));

		OrderDetailActivity serving = openOrder(R.id.Nursing_rl, 0); // status 2, fee address, no photos
		assertEquals("待服务", text(serving, R.id.mMyInformationName));
		assertEquals(R.drawable.bg_daifuwu, resId(serving.findViewById(R.id.order_liuchengImg).getBackground()));
		assertTrue(shown(serving.getWindow().getDecorView(), R.id.rl_order_fee_address));
		assertFalse(shown(serving.getWindow().getDecorView(), R.id.rl_order_material));

		// Position 2 of the finished list is a fully rated order, status 4.
		OrderDetailActivity done = openOrder(R.id.fininsh_rl, 2); // status 4, photos, no fee address
		assertEquals("已完成", text(done, R.id.mMyInformationName));
		assertEquals(R.drawable.bg_pingjiabejing, resId(done.findViewById(R.id.order_liuchengImg).getBackground()));
		assertFalse(shown(done.getWindow().getDecorView(), R.id.rl_order_fee_address));
		assertTrue(shown(done.getWindow().getDecorView(), R.id.rl_order_material));
	}

	@Test
	public void workOrderBeforeServiceAndAnEmptyRecord() {
		// Position 7 of the waiting list is a status-1 order whose sub-order has no server, so the
		// server panel is hidden and the title reads 服务流程.
		OrderWorkDetailActivity unassigned = openWorkOrder(openOrder(R.id.Receiving_rl, 7), 0); // status 1
		assertEquals("待接单", text(unassigned, R.id.order_status));
		assertFalse(shown(unassigned.getWindow().getDecorView(), R.id.ll_doctor));
		assertEquals("服务流程", text(unassigned, R.id.iv_form_title));

		OrderWorkDetailActivity serving = openWorkOrder(openOrder(R.id.Nursing_rl, 1), 0); // status 2, 陈强
		assertEquals("待服务", text(serving, R.id.order_status));
		assertEquals("男", text(serving, R.id.work_sex));
		assertEquals("服务流程", text(serving, R.id.iv_form_title));
		MedicalOptionBaseActivity record = openRecord(serving, R.id.ll_history); // no record yet: nothing marked
		assertEquals("压疮护理操作步骤", text(record, R.id.main_head_title));
		// With no saved record every item is unticked: pages 1 and 4 each hold two items, giving
		// "00".
		assertEquals("00", selection(page(record, 1)));
		assertEquals("00", selection(page(record, 4)));
	}

	@Test
	public void recordAndRatingRequestsReportALostSessionOrAFailure() {
		OrderWorkDetailActivity work = openWorkOrder(openRatedOrder(), 0);
		// Both screens are opened while the token is valid and the server is up, because reaching
		// them takes working list and detail requests.
		ratingRow(openRatingList(), 0).findViewById(R.id.rl_discuss).performClick();
		DiscussActivity discuss = follow(DiscussActivity.class);
		// Overwriting the session token makes the next requests come back as a lapsed login, which
		// each screen shows as an alert.
		GlobalBuffer.token = "lapsed";
		work.findViewById(R.id.ll_history).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("登录已失效，请重新登录",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Resetting drops the first alert, so the next wait passes only on a new alert from the
		// rating post.
		ShadowAlertDialog.reset();
		rate(discuss, 4, "不错");
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("登录已失效，请重新登录",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the server stopped, the same two actions fail outright and show toasts instead of
		// the alert.
		server.stop();
		work.findViewById(R.id.ll_history).performClick();
		assertTrue(AppHost.waitFor(() -> "查询表单失败".equals(ShadowToast.getTextOfLatestToast())));
		rate(discuss, 4, "不错");
		assertTrue(AppHost.waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast())));
		// A failed rating keeps the screen open and starts no activity.
		assertFalse(discuss.isFinishing());
		assertNull(next());
	}

	@Test
	public void ratingChecksStarsThenTextAndTheOrderCompletesOnceEverySubOrderIsRated() {
		ListDiscussActivity ratings = openRatingList();
		ratingRow(ratings, 0).findViewById(R.id.rl_discuss).performClick();
		DiscussActivity first = follow(DiscussActivity.class);
		first.findViewById(R.id.add_ok).performClick();
		assertEquals("星级不可为空", ShadowToast.getTextOfLatestToast());
		((EditText) first.findViewById(R.id.et_evaluation_description)).setText("很好");
		first.findViewById(R.id.add_ok).performClick();
		assertEquals("星级不可为空", ShadowToast.getTextOfLatestToast()); // stars are checked first
		// Text made of a single space is rejected like empty text.
		rate(first, 5, " ");
		assertEquals("评论不可为空", ShadowToast.getTextOfLatestToast());
		// A second rating screen for the same sub-order is opened before the first one posts, so
		// it can later try to rate a sub-order that is already rated.
		ratingRow(ratings, 0).findViewById(R.id.rl_discuss).performClick();
		DiscussActivity stale = follow(DiscussActivity.class); // a second screen for the same sub-order

		rate(first, 5, "很好");
		assertTrue(AppHost.waitFor(first::isFinishing));
		// The intent that brings the main window back is kept from the first rating and used
		// later, after the stale screen's attempt.
		Intent back = next();
		rate(stale, 3, "再评一次"); // the server refuses a second rating
		assertTrue(AppHost.waitFor(() -> "没有返回数据".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(stale.isFinishing());

		backToMain(back);
		// With one of the two sub-orders rated, the order is still the finished list's first row,
		// and its first sub-order row now reads 已评.
		ratings = openRatingList(); // one sub-order rated: the order is still 待评价
		assertEquals("已评", ((TextView) ratingRow(ratings, 0).findViewById(R.id.tx_discuss)).getText().toString());
		ListView rows = (ListView) ratings.findViewById(R.id.listView_discuss);
		// Binding row 0 into row 1's view reuses a 去评价 row for the rated sub-order, and clicking
		// it must start nothing.
		rows.getAdapter().getView(0, ratingRow(ratings, 1), rows).findViewById(R.id.rl_discuss).performClick();
		assertNull(next()); // a 去评价 row recycled for the rated one opens nothing
		ratingRow(ratings, 1).findViewById(R.id.rl_discuss).performClick();
		DiscussActivity second = follow(DiscussActivity.class);
		rate(second, 4, "不错");
		assertTrue(AppHost.waitFor(second::isFinishing));
		backToMain(next());
		// Once both sub-orders are rated the order's status becomes 4 and its button reads 已评. The
		// wait covers the reload that the flags set by the rating trigger.
		ListView finished = list(R.id.fininsh_rl);
		assertTrue(AppHost.waitFor(() -> "4".equals(((JSONObject) finished.getItemAtPosition(0)).optString("status"))));
		assertEquals("已评", ((TextView) finished.getAdapter().getView(0, null, finished)
				.findViewById(R.id.orders_pay)).getText().toString());
	}
}
