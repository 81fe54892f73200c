/*
 * Robolectric checks of the two screens: the launcher's fix list and its entry, the Wi-Fi DNT
 * issue page filled from config.json's pcWifiDnt section, the footer button that toggles the
 * preference and the service, and the back button's return to the list. Each test builds a fresh
 * activity through its lifecycle, drives it with performClick, and reads results from views,
 * AppConfig and the shadows' records of started and stopped intents.
 */
package com.ixvozo.privacyfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixvozo.privacyfix.wifidnt.DNTService;
import com.ixvozo.privacyfix.wifidnt.WifiDntActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Application app = RuntimeEnvironment.getApplication();

	static String text(BaseActivity iActivity, int iId) {
		return ((TextView) iActivity.findViewById(iId)).getText().toString();
	}

	@Test
	public void launcherShowsTheFixListWhoseEntryOpensWifiDnt() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(View.GONE, main.findViewById(R.id.layWait).getVisibility());
		assertEquals(0, ((ViewFlipper) main.findViewById(R.id.viewFlipper1)).getDisplayedChild());
		LinearLayout list = main.findViewById(R.id.layIssueList);
		// The last child is taken because initIssueList appends its entry after whatever the
		// layout already holds.
		View entry = list.getChildAt(list.getChildCount() - 1);
		assertEquals(app.getString(R.string.fix_wifi_dnt), ((TextView) entry).getText().toString());
		entry.performClick();
		assertEquals(WifiDntActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiDntScreenShowsTheIssuePage() {
		WifiDntActivity screen = Robolectric.setupActivity(WifiDntActivity.class);
		Map<String, String> strings = AppConfig.getInstance().getStrings("pcWifiDnt");
		assertEquals(View.GONE, screen.findViewById(R.id.layWait).getVisibility());
		// The Wi-Fi DNT screen is expected to open on the flipper's second page, the issue page,
		// not on the list.
		assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.viewFlipper1)).getDisplayedChild());
		assertEquals(strings.get("hint"), text(screen, R.id.txtHint));
		assertEquals(strings.get("issueLead"), text(screen, R.id.txtLead));
		// applyIssue shows issueGood only when the issue's status is "good".
		assertEquals(strings.get("issueGood"), text(screen, R.id.txtStatusText));
		assertEquals(strings.get("issuePro"), text(screen, R.id.txtPro));
		assertEquals(strings.get("issueCon"), text(screen, R.id.txtCon));
		assertEquals(View.GONE, screen.findViewById(R.id.txtStatus).getVisibility());
		// Only the presence of a drawable is checked, not which image it is.
		assertNotNull(((ImageView) screen.findViewById(R.id.imgIssue)).getDrawable());
	}

	@Test
	public void footerButtonTurnsWifiDntOnAndOff() {
		WifiDntActivity screen = Robolectric.setupActivity(WifiDntActivity.class);
		View button = screen.findViewById(R.id.btnFooter);
		// Expected to start from off, the false default of isWifiDntEnabled with nothing stored
		// yet.
		assertEquals(app.getString(R.string.turn_on), text(screen, R.id.btnFooter));

		button.performClick();
		assertTrue(AppConfig.getInstance().isWifiDntEnabled());
		// Only the component is checked; WifiDntIssueHandler puts no extras on this intent.
		assertEquals(DNTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The label changes because onAction ends with refreshScreen.
		assertEquals(app.getString(R.string.turn_off), text(screen, R.id.btnFooter));

		button.performClick();
		assertFalse(AppConfig.getInstance().isWifiDntEnabled());
		assertEquals(DNTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.turn_on), text(screen, R.id.btnFooter));
	}

	@Test
	public void backButtonOpensTheFixListWithTheSlide() {
		// The controller is kept, unlike with setupActivity, so the activity can be moved on to
		// pause after the click.
		ActivityController<WifiDntActivity> controller = Robolectric.buildActivity(WifiDntActivity.class).setup();
		WifiDntActivity screen = controller.get();
		screen.findViewById(R.id.btnBack).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("show_fix_list", false));
		assertTrue(screen.isFinishing());
		// Moves the finishing activity to paused before its pending enter and exit transitions are
		// read.
		controller.pause();
		assertEquals(R.anim.slide_from_right, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slide_to_right, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
	}
}
