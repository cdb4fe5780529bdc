/*
 * Stand-in for the update SDK's PgyUpdateManager, which no registry serves: the app only
 * unregisters it, and nothing is registered here.
 */
package com.pgyersdk.update;

public class PgyUpdateManager {

	public static void unregister() {
	}
}
