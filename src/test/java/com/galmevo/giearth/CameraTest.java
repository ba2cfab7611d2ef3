package com.galmevo.giearth;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnezo.clib.CLib;
import com.ixnezo.clib.DevInfo;
import com.ixnezo.clib.Slave;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The camera screens' jobs on the camera world (src/test/resources/cameras/world.txt). */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	static final long HOST = 100300000002L;
	private AppDriver app;

	@Before
	public void setUp() {
		System.setProperty("clib.world", "src/test/resources/cameras/world.txt");
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.close();
		System.clearProperty("clib.world");
	}

	private String text(int res) {
		return app.app.getString(res);
	}

	/** The texts the view and its children show. */
	private static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private List<String> screen() {
		return texts(app.top().getWindow().getDecorView(), new ArrayList<String>());
	}

	private View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The list row showing the text. */
	private View row(String text) {
		return app.top().getWindow().getDecorView().findViewById(R.id.rel_list_defualt) == null ? null
				: (View) withText(app.top().getWindow().getDecorView(), text).getParent();
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private void press(String text) {
		withText(dialog().getWindow().getDecorView(), text).performClick();
		app.follow();
	}

	/** The host camera's list, as the camera's own login opens it (its auto play closed again). */
	private Activity cameraList() {
		app.launch();
		app.login(String.valueOf(HOST), "123456");
		app.launch();
		Activity list = null;
		for (int i = 0; list == null; i++)
			if (app.startedClasses().get(i).equals(CameraListActivity.class.getName())) list = app.top();
		return list;
	}

	private EditText field() {
		return (EditText) first(dialog().getWindow().getDecorView(), EditText.class);
	}

	private static View first(View v, Class<?> cls) {
		if (cls.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void tapBindsAnUnboundCamera() {
		cameraList();
		app.top().onBackPressed();
		app.follow();
		System.out.println(screen());
		row("Porch camera").performClick();
		press(text(R.string.common_ok));
		assertEquals(text(R.string.slave_input_bindpwd), ShadowToast.getTextOfLatestToast());
		field().setText("111");
		press(text(R.string.common_ok));
		System.out.println(screen());
	}

	@Test
	public void dbgTabs() {
		app.launch();
		app.login("100300000001", "123456");
		app.launch();
		Activity a = app.top();
		System.out.println("TOP " + a + " started " + app.startedClasses());
		android.widget.TabHost th = (android.widget.TabHost) a.findViewById(android.R.id.tabhost);
		System.out.println("TH " + th + " tabactivity host " + ((android.app.TabActivity) a).getTabHost() + " current " + th.getCurrentView() + " content " + th.getTabContentView().getChildCount());
		View ind = th.getTabWidget().getChildTabViewAt(1);
		System.out.println("IND " + ind + " click " + ind.hasOnClickListeners() + " parent " + ind.getParent() + " widget count " + th.getTabWidget().getTabCount());
	}
}
