/*
 * Drives the dashboard's finance panel under Robolectric: looking up a stock, the listed stock
 * rows, the finance sync with its refresh alarm, the refresh signal that drops the footer
 * receivers, and the paid-content flag. Each test builds a dashboard with dashboard() and reads
 * the symbols back with stockRows(). Requests are checked through the stub's last recorded body,
 * and analytics through events(). A search starts from an Enter key on the lookup field and its
 * result arrives later, so tests wait with waitFor or idle() before asserting.
 */
package com.velvotro.android.THN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.THN.activities.core.PMDashBoardActivity;
import com.velvotro.android.THN.receivers.PMPaidContentValidateReceiver;
import com.velvotro.android.analytics.PMAnalyticsStore;
import com.velvotro.android.client.dataaccess.PMDataAccessService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class FinanceTest extends AppTestBase {

	/**
	 * launched() runs before the activity is built, and idle() runs after setup, so the asserts
	 * that follow see the rows and footer written during start-up.
	 */
	private PMDashBoardActivity dashboard() throws Exception {
		launched();
		PMDashBoardActivity dashboard = Robolectric.buildActivity(PMDashBoardActivity.class).setup().get();
		idle();
		return dashboard;
	}

	/** The symbols of the listed stock rows. */
	private List<String> stockRows(PMDashBoardActivity dashboard) {
		// The stock rows are the second child of finance_header. Index 1 is fixed by that layout,
		// so a change to the header's children breaks every caller.
		LinearLayout header = (LinearLayout) dashboard.findViewById(R.id.finance_header);
		LinearLayout rows = (LinearLayout) header.getChildAt(1);
		List<String> symbols = new ArrayList<String>();
		// Symbols keep the child order, so callers can compare the list's toString() with text
		// such as [RY, IBM].
		for (int i = 0; i < rows.getChildCount(); i++) symbols.add(((TextView) rows.getChildAt(i).findViewById(R.id.symbol)).getText().toString());
		return symbols;
	}

	private void search(PMDashBoardActivity dashboard, String term) {
		EditText edit = (EditText) dashboard.findViewById(R.id.stock_lookup_edit);
		edit.setText(term);
		// Only an ACTION_DOWN Enter event is sent and no ACTION_UP follows, so the search must
		// start from the key press itself.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private List<String> events() {
		// Each event becomes event:symbol followed by keyword. optString gives an empty string for
		// a missing key, so a search yields search:Suncor and an add yields add:SU.
		return PMAnalyticsStore.instance().getEvents().stream().map(e -> e.optString("event") + ":" + e.optString("symbol") + e.optString("keyword"))
				.collect(Collectors.toList());
	}

	@Test
	public void searchOpensTheFoundStockWhichCanBeAdded() throws Exception {
		PMDashBoardActivity dashboard = dashboard();
		assertEquals("[RY, IBM]", stockRows(dashboard).toString());
		search(dashboard, "Suncor");
		// The lookup answers asynchronously, so the dialog is awaited rather than read straight
		// after the key event.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SU  Suncor Energy", shadowOf(found).getTitle().toString());
		// The finance request must carry exactly the typed term as its form body.
		assertEquals("searchTerm=Suncor", stub.lastRequest("/mobilereq/finance"));

		found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[RY, IBM, SU]", stockRows(dashboard).toString());
		// The added stock must also be stored: section 900 grows from the two stocks RY and IBM to
		// three.
		assertEquals(3, PMDataAccessService.instance(app, IDS).getFinancialSection("900").size());
		assertTrue(events().toString(), events().containsAll(List.of("search:Suncor", "add:SU")));
		// The lookup's receiver must be unregistered once the result is in, so repeated searches
		// do not pile up receivers.
		assertFalse("the lookup's receiver goes once its result is in", shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver instanceof com.velvotro.android.finance.receivers.PMFinanceStockBroadcastReceiver));
	}

	@Test
	public void searchWithoutMatchOrNetworkToastsAndASecondEnterWaits() throws Exception {
		PMDashBoardActivity dashboard = dashboard();
		// zzz matches nothing in the stub, and the no-result toast is expected.
		search(dashboard, "zzz");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Stock details are unavailable.", ShadowToast.getTextOfLatestToast());
		// A second Enter is expected to be ignored here. After 300 ms and an idle, the last
		// request is still the zzz one and not Suncor.
		search(dashboard, "Suncor");
		Thread.sleep(300);
		idle();
		assertEquals("searchTerm=zzz", stub.lastRequest("/mobilereq/finance"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and Wi-Fi are marked disconnected, so the dashboard's check finds no
		// connection at all.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false,
					NetworkInfo.State.DISCONNECTED));
		}
		PMDashBoardActivity offline = dashboard();
		search(offline, "Suncor");
		// No wait is needed: the no-network toast must be shown as soon as the key event is
		// handled, before any request.
		assertEquals("No network connection is available.", ShadowToast.getTextOfLatestToast());

		// A null mobile entry stands for a device without that radio. The search must still go out
		// when Wi-Fi alone is connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		search(dashboard(), "Suncor");
		waitFor(() -> "searchTerm=Suncor".equals(stub.lastRequest("/mobilereq/finance")));
		assertEquals("Wi-Fi alone searches", "searchTerm=Suncor", stub.lastRequest("/mobilereq/finance"));
	}

	@Test
	public void stockRowsShowChangesOpenAndRemove() throws Exception {
		PMDashBoardActivity dashboard = dashboard();
		// Row 0 is RY and row 1 is IBM. The colour ints are compared raw, and the two rows are
		// expected to get different change colours.
		LinearLayout rows = (LinearLayout) ((LinearLayout) dashboard.findViewById(R.id.finance_header)).getChildAt(1);
		View ibm = rows.getChildAt(1);
		assertEquals("141.8", ((TextView) ibm.findViewById(R.id.price)).getText().toString());
		assertEquals(-52429, ((TextView) ibm.findViewById(R.id.netChange)).getCurrentTextColor());
		assertEquals(-10040218, ((TextView) rows.getChildAt(0).findViewById(R.id.percentChange)).getCurrentTextColor());

		// A plain click opens the detail dialog, titled with the symbol, two spaces and the
		// company name.
		ibm.performClick();
		assertEquals("IBM  International Business Machines", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// A long click opens the options dialog, and its button_two removes the stock. The removal
		// is confirmed by the toast, by the shorter row list and by a delete event.
		ibm.performLongClick();
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(R.id.button_two).performClick();
		idle();
		assertEquals("Stock removed", ShadowToast.getTextOfLatestToast());
		assertEquals("[RY]", stockRows(dashboard).toString());
		assertTrue(events().contains("delete:IBM"));
	}

	@Test
	public void financeSyncAtDashboardStartUpdatesTheFooterAndSetsTheNextAlarm() throws Exception {
		PMDashBoardActivity dashboard = dashboard();
		TextView footer = (TextView) ((LinearLayout) ((LinearLayout) dashboard.findViewById(R.id.finance_footer)).getChildAt(0)).getChildAt(0);
		// startsWith checks only today's date after Last Refreshed and leaves the time part free.
		// This proves the sync ran while the dashboard started.
		assertTrue(footer.getText().toString(), footer.getText().toString().startsWith(
				"Last Refreshed: " + new java.text.SimpleDateFormat("MMM d, yyyy").format(new java.util.Date())));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "StockUpdateTHN".equals(i.getAction())));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The refresh alarm is picked out by the action of its PendingIntent's saved intent, since
		// other alarms may be scheduled as well.
		ShadowAlarmManager.ScheduledAlarm next = alarms.getScheduledAlarms().stream()
				.filter(a -> "RefreshFinanceTHN".equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
		// The next refresh is due 600000 ms from now. The 2000 ms delta allows for the time the
		// test itself takes.
		assertEquals(600000, next.triggerAtTime - SystemClock.elapsedRealtime(), 2000);
		android.content.BroadcastReceiver sync = shadowOf(app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
				.filter(r -> r instanceof com.velvotro.android.THN.core.data.finance.PMFinanceSyncReceiver).findFirst().get();
		// The sync receiver called goAsync, and its pending result's future is done, so the
		// broadcast was finished only after the next alarm was set.
		assertTrue("the alarm's broadcast is held until the next alarm is set", shadowOf(sync).wentAsync());
		assertTrue(((org.robolectric.shadows.ShadowBroadcastPendingResult) org.robolectric.shadow.api.Shadow.extract(
				shadowOf(sync).getOriginalPendingResult())).getFuture().isDone());

		// With the stub paused the sync gets no answer, and the next alarm is expected 900000 ms
		// out instead of 600000.
		stub.pause();
		app.sendBroadcast(new Intent("RefreshFinanceTHN"));
		idle();
		next = alarms.getScheduledAlarms().stream().filter(a -> "RefreshFinanceTHN".equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get();
		assertEquals(900000, next.triggerAtTime - SystemClock.elapsedRealtime(), 2000);
	}

	@Test
	public void refreshSignalUnregistersTheFooterReceivers() throws Exception {
		dashboard();
		// The dashboard registers exactly one StockUpdateTHN receiver. APRefreshTHN must
		// unregister both it and the receiver for APRefreshTHN itself.
		long registered = shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction("StockUpdateTHN")).count();
		assertEquals(1, registered);
		app.sendBroadcast(new Intent("APRefreshTHN"));
		idle();
		assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("StockUpdateTHN") || w.intentFilter.hasAction("APRefreshTHN")).count());
	}

	@Test
	public void paidContentStaysInactiveUntilTheSubscriberIsPaid() throws Exception {
		// subHash names the subscriber. Before the stub marks sub-1 as paid, validation stores the
		// string 0 under active_14802.
		app.getSharedPreferences("THNPreferences", 0).edit().putString("subHash", "sub-1").commit();
		app.sendBroadcast(new Intent(app, PMPaidContentValidateReceiver.class));
		idle();
		assertEquals("0", app.getSharedPreferences("THNPreferences", 0).getString("active_14802", null));
		stub.markPaid("sub-1");
		// After markPaid, starting the dashboard is enough to turn the flag to 1.
		PMDashBoardActivity dashboard = dashboard();
		assertEquals("1", app.getSharedPreferences("THNPreferences", 0).getString("active_14802", null));
		ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
		// Menu item 10001 refreshes the list, after which row 8 carries the active value 1.
		shadowOf(dashboard).clickMenuItem(10001);
		idle();
		assertEquals("1", ((Hashtable) list.getAdapter().getItem(8)).get("active"));
	}
}
