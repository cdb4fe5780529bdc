package com.renvaVia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.renvaVia.controller.GlobalBuffer;
import com.renvaVia.controller.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/** The host's part of a run: the platform flag, the server stub and the server setting, the launcher. */
public final class AppHost {

	private AppHost() {
	}

	/** ActivityGroup children start under Robolectric only with the sandbox flag off (shared/ANDROID.md). */
	public static void hostFlags() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		java.lang.reflect.Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		Class<?> custom = Class.forName("com.android.sdksandbox.flags.CustomFeatureFlags");
		Object value = null;
		for (java.lang.reflect.Constructor<?> c : custom.getConstructors()) {
			Class<?> fn = c.getParameterTypes()[0];
			Object lambda = java.lang.reflect.Proxy.newProxyInstance(fn.getClassLoader(), new Class<?>[] {fn},
					(proxy, method, args) -> method.getName().equals("test") || method.getName().equals("apply")
							? Boolean.FALSE : null);
			value = c.newInstance(lambda);
		}
		field.set(null, value);
	}

	/** Starts the server stub on a free port, trusts its certificate and points the app's server setting at it. */
	public static StubServer startServer() throws Exception {
		hostFlags();
		GlobalBuffer.isLogin = false;
		GlobalBuffer.token = "";
		GlobalBuffer.userId = "";
		GlobalBuffer.userInfo = "";
		StubServer server = StubServer.start(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.sslContext().getSocketFactory());
		GlobalBuffer.setProperty("server", "127.0.0.1:" + server.port());
		return server;
	}

	/** The launcher activity that the manifest names, built as Android would start it. */
	public static Activity startApp() {
		return launcher().setup().get();
	}

	/** The launcher activity's controller, before it starts. */
	public static ActivityController<? extends Activity> launcher() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			return Robolectric.buildActivity(cls, launch);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs the seed's worker in through LoginActivity, as its 登录 button does. */
	public static LoginActivity login(String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.mLoginNoInput)).setText(account);
		((EditText) login.findViewById(R.id.mLoginPasswordInput)).setText(password);
		login.findViewById(R.id.mLoginCommitBtn).performClick();
		if (!waitFor(() -> GlobalBuffer.isLogin)) {
			throw new AssertionError("login failed");
		}
		return login;
	}

	/** The codes that the stub drew for each phone (a copy): what the SMS would bring to the worker. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> drawnCodes(StubServer server, boolean clear) {
		try {
			Field field = StubServer.class.getDeclaredField("store");
			field.setAccessible(true);
			Object store = field.get(server);
			Field codes = store.getClass().getDeclaredField("codes");
			codes.setAccessible(true);
			synchronized (store) {
				Map<String, String> map = (Map<String, String>) codes.get(store);
				Map<String, String> copy = new HashMap<>(map);
				if (clear) {
					map.clear();
				}
				return copy;
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper in short steps until the condition holds, at most about ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Lets the threads and the main looper run for about half a second. */
	public static void settle() {
		for (int i = 0; i < 10; i++) {
			waitFor(() -> true);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The texts that a view tree shows, one line each. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
