package com.pelbetro.urp;

import static com.pelbetro.urp.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import urpserver.UrpServer;

@RunWith(RobolectricTestRunner.class)
public class AcademicTest {
	private UrpServer server;

	@Before
	public void setUp() {
		server = TestSupport.server();
	}

	@Test
	public void loginShowsTheStudent() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView1_main)).getDrawable() != null);
		((EditText) activity.findViewById(R.id.editText2_main)).setText("2012010101");
		((EditText) activity.findViewById(R.id.editText1_main)).setText("pass0101");
		((EditText) activity.findViewById(R.id.editText3_main)).setText(server.lastCode());
		activity.findViewById(R.id.button1_main).performClick();
		waitUntil(() -> activity.findViewById(R.id.textView5) != null
				&& ((TextView) activity.findViewById(R.id.textView5)).getText().length() > 0);
		assertEquals("姓名：张三", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals("专业：计算机科学与技术", ((TextView) activity.findViewById(R.id.textView5)).getText().toString());
	}
}
