/*
 * A single Robolectric run that starts the local UrpServer, points urp.server at it, launches
 * KCBshow and prints the view tree. print walks depth first, indenting two spaces per level and
 * adding each TextView's text. It skips any view that is not VISIBLE, together with all of its
 * children.
 */
package com.pelbetro.urp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbetro.urp.slidingmenu.fragment.KCBshow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import urpserver.UrpServer;

/**
 * Starts the app as its host would: the URP server stand-in, the urp.server setting pointed at it,
 * then KCBshow; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		// Port 0 lets the system choose a free port, which is read back through port().
		UrpServer server = UrpServer.start(0, Paths.get("stubs/server/urp-data.txt"));
		System.setProperty("urp.server", "127.0.0.1:" + server.port());
		KCBshow activity = Robolectric.buildActivity(KCBshow.class).setup().get();
		print(activity.getWindow().getDecorView(), "");
		server.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
