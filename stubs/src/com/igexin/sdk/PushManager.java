/*
 * Stand-in for the push service SDK's PushManager, which no registry serves. It keeps the state
 * that the app sets (initialised, push on or off, the bound alias) and delivers nothing: a pushed
 * message reaches the app only as the broadcast that the real service would send.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static PushManager instance;

	private boolean initialized;
	private boolean pushOn = true;
	private String alias;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/**
	 * Only sets a flag; unlike the SDK, no push service is started.
	 */
	public void initialize(Context context) {
		initialized = true;
	}

	public void turnOnPush(Context context) {
		pushOn = true;
	}

	public void turnOffPush(Context context) {
		pushOn = false;
	}

	public boolean bindAlias(Context context, String alias) {
		this.alias = alias;
		return true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isPushTurnedOn(Context context) {
		return pushOn;
	}

	public String getAlias() {
		return alias;
	}
}
