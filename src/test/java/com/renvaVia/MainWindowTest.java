/*
 * Robolectric tests of the main window: its tab bar, its back key and its location client. Each
 * test runs against a StubServer that is started before the window is built and stopped
 * afterwards. setUp launches the app through AppHost and keeps the ActivityController, so a test
 * can recreate the window. current() reports which child activity the window's
 * LocalActivityManager is showing, and color() reads a tab label's text colour. Tests act only
 * through clicks and key events, then check the child activity, label colours, toasts and whether
 * the window is finishing.
 */
package com.renvaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.HomePageActivity;
import com.renvaVia.controller.LoginActivity;
import com.renvaVia.controller.WondersMainActivity;
import com.renvaVia.controller.lifeService.BuildingActivity;
import com.renvaVia.controller.lifeService.LifeServiceGroupActivity;
import com.renvaVia.controller.lifeService.RecoveryActivity;
import com.renvaVia.controller.mine.MyActivity;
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

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

	/**
	 * Started anew for each test and stopped in tearDown.
	 */
	private StubServer server;
	/**
	 * Kept, not just the activity, so aRecreatedMainWindowLocatesAgain can recreate the window;
	 * the wildcard takes whatever type the launcher returns.
	 */
	private ActivityController<? extends Activity> controller;
	private WondersMainActivity main;

	@Before
	public void setUp() throws Exception {
		// The server starts before the activity is set up, so requests the window makes while it
		// is being created already have a server to reach.
		server = AppHost.startServer();
		controller = AppHost.launcher().setup();
		// Assumes the launcher activity is a WondersMainActivity; any other type would throw
		// ClassCastException here, before any test runs.
		main = (WondersMainActivity) controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The embedded child activity, which changes with each tab click; a tab that is itself a group
	 * has its own manager one level down.
	 */
	private Object current() {
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Throws ClassCastException if the id is not a TextView; used only on the tab labels.
	 */
	private int color(int id) {
		return ((TextView) main.findViewById(id)).getCurrentTextColor();
	}

	/**
	 * Tab one is selected at launch. Each click turns the clicked label #009cff and returns the
	 * previously selected label to #898989.
	 */
	@Test
	public void eachTabOpensItsPageAndTurnsBlue() {
		assertTrue(current() instanceof HomePageActivity);
		assertEquals(Color.parseColor("#009cff"), color(R.id.mWondersGroupBarOneText));

		main.findViewById(R.id.mWondersGroupBarTwo).performClick();
		LifeServiceGroupActivity life = (LifeServiceGroupActivity) current();
		// Tab two opens a group activity whose own manager starts on RecoveryActivity.
		assertTrue(life.getLocalActivityManager().getCurrentActivity() instanceof RecoveryActivity);
		assertEquals(Color.parseColor("#009cff"), color(R.id.mWondersGroupBarTwoText));
		assertEquals(Color.parseColor("#898989"), color(R.id.mWondersGroupBarOneText));

		main.findViewById(R.id.mWondersGroupBarFour).performClick();
		assertTrue(current() instanceof OrdersGroupActivity);
		assertEquals(Color.parseColor("#009cff"), color(R.id.mWondersGroupBarFourText));

		main.findViewById(R.id.mWondersGroupBarFive).performClick();
		assertTrue(current() instanceof MyActivity);
		assertEquals(Color.parseColor("#009cff"), color(R.id.mWondersGroupBarFiveText));
		assertEquals(Color.parseColor("#898989"), color(R.id.mWondersGroupBarFourText));
	}

	/**
	 * Logged out, the home page asks nothing and fills no list. After a login made from the Mine
	 * tab, the same page shows two orders.
	 */
	@Test
	public void nursingTabAsksNothingLoggedOutAndShowsTheOrdersAfterALoginThroughMine() {
		HomePageActivity home = (HomePageActivity) current();
		ListView list = (ListView) home.findViewById(R.id.Compensate_listView);
		// Waiting for the progress view to go means the logged-out load has finished, so the two
		// checks that follow cannot pass merely because nothing has run yet.
		assertTrue(AppHost.waitFor(() -> home.findViewById(R.id.progress_load).getVisibility() == View.GONE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(list.getAdapter());

		main.findViewById(R.id.mWondersGroupBarFive).performClick();
		((MyActivity) current()).findViewById(R.id.Login).performClick();
		// The login screen is a separate activity, not a tab child, so it is built here from the
		// intent the Login button started.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.mLoginNoInput)).setText("13800001111");
		((EditText) login.findViewById(R.id.mLoginPasswordInput)).setText("123456");
		login.findViewById(R.id.mLoginCommitBtn).performClick();
		// A successful login finishes the login screen.
		assertTrue(AppHost.waitFor(login::isFinishing));

		main.findViewById(R.id.mWondersGroupBarOne).performClick();
		// assertSame shows the tab reshows the same HomePageActivity instance rather than
		// rebuilding it, which is why the list captured earlier is still the one being filled.
		assertSame(home, current());
		// The adapter appears only after the reload, and it holds exactly two entries.
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertEquals("2", ((JSONObject) list.getItemAtPosition(0)).optString("status"));
	}

	@Test
	public void serviceTabsSecondPageIsBuilding() {
		main.findViewById(R.id.mWondersGroupBarTwo).performClick();
		LifeServiceGroupActivity life = (LifeServiceGroupActivity) current();
		life.findViewById(R.id.CompensateProblem_rl).performClick();
		assertTrue(life.getLocalActivityManager().getCurrentActivity() instanceof BuildingActivity);
	}

	/**
	 * Keys other than back pass from the main window to the focused view in the Mine tab. Back is
	 * handled by the window: the first press shows a toast and the second finishes the app.
	 */
	@Test
	public void otherKeysReachTheTabAndBackTwiceClosesTheApp() {
		main.findViewById(R.id.mWondersGroupBarFive).performClick();
		View row = ((MyActivity) current()).findViewById(R.id.shezhi);
		// The row must be focusable in touch mode, or requestFocus fails and no view in the child
		// gets the key.
		row.setFocusableInTouchMode(true);
		assertTrue(row.requestFocus());
		// Focus alone is not enough; dispatch waits until the row has been laid out.
		assertTrue(AppHost.waitFor(() -> row.getWidth() > 0)); // laid out
		List<Integer> keys = new ArrayList<>();
		// keys.add returns true, so the listener also consumes every key it records.
		row.setOnKeyListener((v, code, event) -> keys.add(code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		assertEquals(List.of(KeyEvent.KEYCODE_1), keys);

		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The same up event is sent twice. The first only shows the toast; the second finishes the
		// window.
		main.dispatchKeyEvent(up);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(up);
		assertTrue(main.isFinishing());
		assertEquals(List.of(KeyEvent.KEYCODE_1), keys); // back stays with the main window
	}

	@Test
	public void aRecreatedMainWindowLocatesAgain() {
		// The client is held by the application object, so it survives the activity; after
		// recreation it must still report being started.
		LocationClient location = ((GlobalBuffer) main.getApplication()).mLocationClient;
		assertTrue(location.isStarted());
		controller.recreate(); // turned, say
		assertTrue(location.isStarted());
	}
}
