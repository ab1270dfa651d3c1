/*
 * Tests the main screen's venue list after arrival at Tokyo Station. It covers row order and text,
 * keyword search, pull to refresh, check-in from a row, and excluding or including a venue by long
 * press. The @Before method signs in, launches the screen and arrives at the station, so each test
 * starts with the list shown. Rows are the lines of StartApp.screen that start with an asterisk
 * and a space. Actions go through the real widgets, and results are checked against the rows, the
 * data store, the server's requests and check-ins, toasts and notifications.
 */
package info.calrerio.android.beewear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.widget.SearchView;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.StartApp;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;

/** Jobs 4 to 8: the venue list, search, pull to refresh, check-in from the list, exclude/include. */
public class VenueListJobsTest extends AppTestBase {
	/**
	 * Set afresh before each test. The helpers read the fragment and the rows from it.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void showListAtTokyoStation() {
		signedIn();
		main = launch();
		arriveAtTokyoStation();
	}

	private VenuesListFragment fragment() {
		// The list fragment hosted in the main activity's fragment_main container.
		return (VenuesListFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_main);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (String line : StartApp.screen(main.get())) {
			// Only lines starting with an asterisk and a space are list rows, and that marker is
			// stripped.
			if (line.startsWith("* ")) {
				rows.add(line.substring(2));
			}
		}
		return rows;
	}

	@Test
	public void storedVenuesInRangeComeFirstThenTheSearchMergedWithTheirStatus() {
		// Stored venues in range come first with their status. Station Bookstore is stored, but at
		// 299 m it is marked out of range. The search results follow in order of distance.
		assertEquals(Arrays.asList(
				"Blue Hive Coffee | 39 m | Been here",
				"Marunouchi Ramen | 79 m | Been here",
				"Station Bookstore | Tokyo 1-6-4 Marunouchi  | 299 m | Been here (out of range)",
				"Gyoza Corner | Tokyo 2-1-1 Otemachi  | 900 m",
				"Ginza Coffee Roastery | Tokyo 4-5-6 Ginza  | 1078 m",
				"Imperial Garden Cafe | Tokyo  | 1168 m"), rows());
		assertTrue(server.getRequests().toString().contains("ll=35.681236%2C139.767125&limit=25&radius=1500"));
		// The action bar subtitle shows the time of the current location in this format.
		String fixTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(main.get().getCurrentLocation().getTime()));
		assertEquals(fixTime, main.get().getSupportActionBar().getSubtitle());
	}

	@Test
	public void serviceStatusRepliesShowTheirSubtitles() {
		MainActivity.CallbackHandler handler = new MainActivity.CallbackHandler(main.get(), fragment());
		for (int status : new int[] {201, 202}) {
			// A status reply with what 102 carries its code under STATUS. 201 shows the updating
			// message and 202 the low-battery shutdown message.
			Message reply = Message.obtain(null, 102);
			Bundle bundle = new Bundle();
			bundle.putInt("STATUS", status);
			reply.setData(bundle);
			handler.handleMessage(reply);
			assertEquals(app.getString(status == 201 ? R.string.general_message_updating_venueshistory : R.string.general_message_service_shutdown_low_battery),
					main.get().getSupportActionBar().getSubtitle());
		}
		// A reply that arrives after the activity and its fragment are gone changes nothing.
		new MainActivity.CallbackHandler(null, null).handleMessage(Message.obtain(null, 102));
	}

	@Test
	public void searchFiltersByKeywordAndClosingListsAllAgain() {
		// The search view is the first child of the search item's action view.
		SearchView search = (SearchView) ((android.view.ViewGroup) menu(main.get()).findItem(1).getActionView()).getChildAt(0);
		search.setQuery("Coffee", true);
		device.settle();
		assertEquals(Arrays.asList("Blue Hive Coffee | 39 m | Been here", "Ginza Coffee Roastery | Tokyo 4-5-6 Ginza  | 1078 m"), rows());
		// A keyword search widens the radius to 10000 and keeps only matching rows, stored or not.
		assertTrue(server.getRequests().toString().contains("limit=25&radius=10000&query=Coffee"));

		// Clearing the query and collapsing the view brings back all six rows.
		search.setQuery("", false);
		search.setIconified(true);
		device.settle();
		assertEquals(6, rows().size());
	}

	@Test
	public void pullingTheListReloadsIt() {
		PullToRefreshLayout layout = (PullToRefreshLayout) ((android.view.ViewGroup) fragment().getView()).getChildAt(0);
		int before = requests("GET /v2/venues/search");
		long t = SystemClock.uptimeMillis();
		// A press near the top followed by a move far down within 100 ms makes a pull, which fires
		// exactly one more search request.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 2000, 0));
		device.settle();
		assertEquals(before + 1, requests("GET /v2/venues/search"));
		assertEquals(6, rows().size());
	}

	@Test
	public void venuesAddedBeforeAnyLoadShowOnceAndStayAfterAnExclusion() {
		// A second main activity, whose list has not loaded yet, gets two stored venues added
		// directly.
		VenuesListFragment fresh = (VenuesListFragment) launch().get().getSupportFragmentManager().findFragmentById(R.id.fragment_main);
		fresh.addVenues(dataStore().getNearVenues(35.681236, 139.767125, 10));
		assertEquals(2, fresh.getNumOfVenues());
		assertEquals(2, fresh.getListAdapter().getCount());
		ListView list = fresh.getListView();
		// Excluding one of them must neither drop it nor add it again, so both counts stay at two.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(2, fresh.getNumOfVenues());
		assertEquals(2, fresh.getListAdapter().getCount());
	}

	@Test
	public void aRecycledRowWithoutAnIconDropsThePreviousVenuesPendingIcon() {
		ListView list = fragment().getListView();
		VenueListAdapter adapter = (VenueListAdapter) fragment().getListAdapter();
		// The row is made for the first venue, then reused as convertView for a venue without an
		// icon. Its icon view must no longer be bound to the first venue's icon URI, or a late
		// download could appear in the reused row.
		View row = adapter.getView(0, null, list);
		adapter.add(new VenueData("no-icon", "No Icon", 0, 0L, 0L, 35.68, 139.76, null, null));
		adapter.getView(adapter.getCount() - 1, row, list);
		assertNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.imageView_venue_category_icon)));
	}

	private AlertDialog clickRow(int position) {
		ListView list = fragment().getListView();
		// Builds the row view for the position and clicks it, then returns the check-in dialog
		// that opens.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void checkInFromTheListPostsWithTheChosenRange() {
		AlertDialog dialog = clickRow(0);
		Spinner range = (Spinner) dialog.findViewById(R.id.spinner_checkin_dialog_range);
		assertEquals(1, range.getSelectedItemPosition()); // public, the setting's default
		// Picking the first range entry makes both the post and the stored venue use private.
		range.setSelection(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();

		List<JsonObject> checkins = server.getCheckins();
		JsonObject posted = checkins.get(checkins.size() - 1);
		assertEquals(BLUE_HIVE, posted.get("venueId").getAsString());
		assertEquals("private", posted.get("broadcast").getAsString());
		// The post carries the current location as latitude,longitude.
		assertEquals("35.681236,139.767125", posted.get("ll").getAsString());
		VenueData stored = dataStore().getVenue(BLUE_HIVE);
		assertTrue(stored.getIsRecentlyCheckedInAt());
		assertEquals("private", stored.getBroadcastRange());
		ActHistory act = dataStore().getRecentActHistory();
		assertEquals(BLUE_HIVE, act.getVenueId());
		assertEquals(ActHistory.ACTION.CHECK_IN, act.getAction());
		assertTrue(notificationTexts().contains("Checked in | Blue Hive Coffee"));
	}

	@Test
	public void longPressExcludesAStoredVenueAndAgainIncludesIt() {
		ListView list = fragment().getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Do not suggest", menu.getItems()[0]);
		menu.clickOnItem(0);
		assertEquals(VenueData.STATUS.IGNORE, dataStore().getVenue(BLUE_HIVE).getStatus());
		assertEquals("Blue Hive Coffee will not be suggested", ShadowToast.getTextOfLatestToast());
		// The row's status text changes to Not suggested.
		assertEquals("Blue Hive Coffee | 39 m | Not suggested", rows().get(0));

		// A dismiss time is set before the second long press. Including the venue again must reset
		// that time to zero along with the status.
		dataStore().updateVenueLastDismissedNotifyInAt(BLUE_HIVE, System.currentTimeMillis());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Suggest this venue again", menu.getItems()[0]);
		menu.clickOnItem(0);
		VenueData venue = dataStore().getVenue(BLUE_HIVE);
		assertEquals(VenueData.STATUS.DEFAULT, venue.getStatus());
		assertEquals(0, venue.getLastDismissedNotifyAt());
		assertNotNull(rows().get(0));
	}
}
