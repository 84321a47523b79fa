/*
 * Shared test helpers: one UrpServer per test JVM, started lazily from stubs/server/urp-data.txt,
 * and a wait that drains the main looper between checks.
 */
package com.pelbetro.urp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import urpserver.UrpServer;

/**
 * The URP server stand-in for tests, and a wait for the app's background threads.
 */
public class TestSupport {
	private static UrpServer server;

	/** Starts the stand-in once and points the urp.server setting at it. */
	public static UrpServer server() {
		if (server == null)
			server = UrpServer.start(0, Paths.get("stubs/server/urp-data.txt"));
		// Set on every call, so it also resets the property after a test has changed it.
		System.setProperty("urp.server", "127.0.0.1:" + server.port());
		return server;
	}

	/** Runs the main looper until the condition holds: the app's threads answer through it. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 200 rounds with 50 ms sleeps make the 10 s limit. The looper is idled before each check
		// so posted results land first.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("not reached in 10 s");
	}
}
