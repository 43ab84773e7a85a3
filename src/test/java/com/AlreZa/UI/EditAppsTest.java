/*
 * Each test starts signed in as the CAROL_KEY user, whose bookmarks begin as Wiki, Mail, Tickets,
 * Old. It opens AppListEditScreen and sends raw touch events to its list through
 * dispatchTouchEvent. The order and contents are then read back from AppManager's app list and
 * from the gateway's own record.
 */
package com.AlreZa.UI;

import static com.AlreZa.GatewayFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.AlreZa.Data.AppListItem;
import com.AlreZa.Manager.AppManager;
import com.AlreZa.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Delete an app on the gateway, and drag an app to a new place that the next sign-in keeps. */
@RunWith(RobolectricTestRunner.class)
public class EditAppsTest {

	@Before
	public void setUp() throws Exception {
		freshDevice();
		signedIn(CAROL_KEY, "carol-pass");
	}

	private static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (AppListItem item : AppManager.getInstance().getAppList())
			titles.add(item.title);
		return titles;
	}

	private static void touch(ListView list, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are the same, and metaState is 0. Going through
		// dispatchTouchEvent runs the list's intercept and touch handling as a finger would.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static ListView editScreenList() {
		AppListEditScreen screen = Robolectric.buildActivity(AppListEditScreen.class).setup().get();
		// Runs the work the screen posted, so the list's rows exist before the tests read children
		// by index.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.findViewById(R.id.app_list_edit_screen_app_list);
	}

	@Test
	public void tapOnTheDeleteIconDeletesTheAppAfterAsking() throws Exception {
		ListView list = editScreenList();
		int position = titles().indexOf("Old");
		float y = list.getChildAt(position).getTop() + 10;
		touch(list, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, MotionEvent.ACTION_UP, 10, y);
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Also waiting for Wiki keeps a list that is briefly empty during the reload from passing
		// the check.
		waitFor(() -> titles().contains("Wiki") && !titles().contains("Old"));
		// Checks the gateway's record too, not only the list the app shows.
		for (String[] bookmark : gateway().bookmarks("carol"))
			assertNotEquals("Old", bookmark[1]);
	}

	@Test
	public void draggedAppKeepsItsPlaceAfterSigningInAgain() throws Exception {
		ListView list = editScreenList();
		// x is 10 pixels from the right edge, where the row's grab handle must be for the drag to
		// start.
		float x = list.getWidth() - 10;
		// Drags row 0 (Wiki) onto row 2. From Wiki, Mail, Tickets, the drop gives Mail, Tickets,
		// Wiki.
		touch(list, MotionEvent.ACTION_DOWN, x, list.getChildAt(0).getTop() + 10);
		touch(list, MotionEvent.ACTION_MOVE, x, list.getChildAt(2).getTop() + 10);
		touch(list, MotionEvent.ACTION_UP, x, list.getChildAt(2).getTop() + 10);
		assertEquals(List.of("Mail", "Tickets", "Wiki"), titles().subList(0, 3));

		// Signing out and in again reloads the list from the gateway, so the same order shows the
		// gateway stored the move.
		com.velrino.nemo.CCC.getInstance().signOut();
		signedIn(CAROL_KEY, "carol-pass");
		assertEquals(List.of("Mail", "Tickets", "Wiki"), titles().subList(0, 3));
	}
}
