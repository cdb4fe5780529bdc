/*
 * Stand-in for the location SDK's LocationClient, which no registry serves. A device's location
 * service is not rebuilt: this keeps the option it is given and whether it was started.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	/**
	 * Only sets a flag; unlike the SDK, no location is ever determined or reported.
	 */
	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
