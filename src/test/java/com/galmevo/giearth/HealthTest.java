package com.galmevo.giearth;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The health screens' jobs (issue 11), from the health device's own page on stubs/world.txt. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
	private AppDriver app;

	@Before
	public void setUp() {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
	}

	/** Device login to the gateway (health scale), its page, then its health button. */
	private Activity openHealth() {
		app.launch();
		app.login("100000000001", "123456");
		app.launch();
		app.click("Button_custom_title_btn1");
		return app.top();
	}

	@Test
	public void membersListed() {
		Activity a = openHealth();
		assertEquals(HealthActivity.class, a.getClass());
		ListView list = (ListView) app.view("list");
		System.out.println("XX " + ((TextView) app.view("bin_phone_tip")).getText() + " " + com.ixnezo.clib.CLib.ClFamilyListGet(((HealthActivity) a).handle) + " " + ((HealthActivity) a).handle);
		assertEquals(3, list.getAdapter().getCount());
	}
}
