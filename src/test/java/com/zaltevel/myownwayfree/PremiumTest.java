/*
 * Covers the premium purchase flow and the favorites and history features it unlocks on the
 * compass and search screens. The unlock dialog's purchase button starts BuyPremiumActivity for a
 * result with request code 1. grantPremium skips that screen and hands the caller a successful
 * result directly, while the first test runs the real screen. Signature checks use a freshly
 * generated RSA key pair and an IabHelper built with its public half. Removing the Play Store
 * billing service exercises the setup-failure alert. Favorites live in index-aligned Preferences
 * arrays.
 */
package com.zaltevel.myownwayfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.google.android.gms.maps.MapView;
import com.zaltevel.myownwayfree.billing.IabHelper;
import com.zaltevel.myownwayfree.billing.Inventory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PremiumTest extends AppTestCase {
	/**
	 * Purchase data signed in the test; the tampered copy only swaps its product id, so the same
	 * signature no longer matches it.
	 */
	private static final String PREMIUM_DATA = "{\"productId\":\"premium_features\",\"purchaseState\":0}";

	/** Taps the unlock dialog's purchase button; returns the purchase screen's request. */
	private static IntentForResult tapPurchase(Activity screen) {
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.diag_unlockpremium_title), shadowOf(unlock).getTitle().toString());
		unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(BuyPremiumActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);
		return request;
	}

	/** A completed purchase, handed to the screen through its own onActivityResult. */
	private static void grantPremium(Activity screen) {
		// Delivers RESULT_OK with result=true to the screen's onActivityResult, as a finished
		// purchase would, without running BuyPremiumActivity.
		shadowOf(screen).receiveResult(tapPurchase(screen).intent, Activity.RESULT_OK, new Intent().putExtra("result", true));
	}

	private static int starIcon(MainActivity main) {
		idle();
		// Idles first so the menu reflects the latest toggle; the created-from resource id is
		// compared with the star on/off drawables.
		return shadowOf(menuOf(main).findItem(0).getIcon()).getCreatedFromResId();
	}

	@Test
	public void premiumCheckAndPurchaseStayUnpaid() {
		Preferences.getInstance(app).setPremium(true);
		MainActivity main = launchMain(null);
		assertFalse(main.isFinishing());
		// A stored premium flag does not survive launch: after the check it reads false.
		assertFalse(Preferences.getInstance(app).getPremium());

		menuOf(main).performIdentifierAction(0, 0);
		IntentForResult request = tapPurchase(main);
		BuyPremiumActivity buy = launch(BuyPremiumActivity.class, request.intent);
		assertTrue(buy.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		// Default true, so a missing extra would fail; the purchase screen reports result=false
		// even with RESULT_OK.
		assertFalse(shadowOf(buy).getResultIntent().getBooleanExtra("result", true));
		// Passing that result back leaves premium false.
		shadowOf(main).receiveResult(request.intent, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		assertFalse(Preferences.getInstance(app).getPremium());
	}

	@Test
	public void ownedPurchasesCountOnlyWithAVerifiedSignatureAndAStore() throws Exception {
		// Fresh key pair per run, so the signature below verifies only against this public key.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(PREMIUM_DATA.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 signature on one line with no newlines.
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		playStore.addOwnedPurchase("premium_features", PREMIUM_DATA, signature);
		playStore.addOwnedPurchase("tampered", PREMIUM_DATA.replace("premium_features", "tampered"), signature);

		// the app's own key is empty: nothing verifies, premium stays false
		launchMain(null);
		assertFalse(Preferences.getInstance(app).getPremium());

		List<Inventory> inventories = new ArrayList<>();
		// Built with the generated public key, so the premium record verifies and the tampered one
		// does not.
		IabHelper helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// The inventory query must wait for setup to finish, so it is chained inside the setup
		// callback.
		helper.startSetup(result -> helper.queryInventoryAsync((r, inventory) -> inventories.add(inventory)));
		idle();
		assertTrue(inventories.get(0).hasPurchase("premium_features"));
		assertFalse(inventories.get(0).hasPurchase("tampered"));

		// without the Play Store, setup fails and the compass screen closes after the alert
		shadowOf(app.getPackageManager()).removeService(
			new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
		MainActivity main = launchMain(null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("Error: Problem setting up in-app billing"));
		// Dismissing the alert with its neutral button finishes the compass screen.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void favoritesOnTheCompassScreen() {
		MainActivity main = launchMain(null);
		// Without premium, the favorite action opens the unlock dialog; after the grant, with no
		// destination set, it shows a showcase hint instead.
		menuOf(main).performIdentifierAction(0, 0);
		grantPremium(main);
		menuOf(main).performIdentifierAction(0, 0);
		ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
		// The hint is the newest child of the decor view, so it is read from the last index.
		ShowcaseView hint = (ShowcaseView) decor.getChildAt(decor.getChildCount() - 1);
		assertEquals(main.getString(R.string.showcaseview_favorite_no_destination_selected_title),
			((TextView) hint.getChildAt(0)).getText().toString());

		main = launchMain(destination(48.2036, 16.3694, "Opera Cafe"));
		assertEquals(R.drawable.ic_menu_star_off, starIcon(main));
		// Premium is per launch, so each new screen asks again, and the first tap after the grant
		// adds the favorite.
		menuOf(main).performIdentifierAction(0, 0);
		grantPremium(main);
		menuOf(main).performIdentifierAction(0, 0);
		assertEquals(R.drawable.ic_menu_star_on, starIcon(main));
		assertArrayEquals(new String[] {"Opera Cafe"}, Preferences.getInstance(app).loadStringArray("fav_labels"));
		assertArrayEquals(new double[] {48.2036}, Preferences.getInstance(app).loadDblArray("fav_lat"), 0);
		// A second tap removes the favorite, leaving the label array empty.
		menuOf(main).performIdentifierAction(0, 0);
		assertEquals(R.drawable.ic_menu_star_off, starIcon(main));
		assertEquals(0, Preferences.getInstance(app).loadStringArray("fav_labels").length);
		// Stores the favorite once more so the next launch can find it.
		menuOf(main).performIdentifierAction(0, 0);

		MainActivity again = launchMain(destination(48.2036, 16.3694, "Opera Cafe"));
		assertEquals(R.drawable.ic_menu_star_on, starIcon(again));

		// another place of the same name is no favorite; an unnamed favorite is known again
		assertEquals(R.drawable.ic_menu_star_off, starIcon(launchMain(destination(47.5, 15.5, "Opera Cafe"))));
		MainActivity unnamed = launchMain(destination(47.5, 15.5, ""));
		menuOf(unnamed).performIdentifierAction(0, 0);
		grantPremium(unnamed);
		menuOf(unnamed).performIdentifierAction(0, 0);
		assertEquals(R.drawable.ic_menu_star_on, starIcon(launchMain(destination(47.5, 15.5, ""))));
	}

	@Test
	public void favoritesAndHistoryInTheSearchScreen() {
		launchMain(destination(48.1, 16.2, "Museum"));
		Intent searchIntent = new Intent(app, DestinationSearchActivity.class);
		DestinationSearchActivity empty = launch(DestinationSearchActivity.class, searchIntent);
		// History (position 2) without premium opens the unlock dialog; after the grant, favorites
		// (position 1) is empty and only toasts.
		empty.onNavigationItemSelected(2, 2);
		grantPremium(empty);
		empty.onNavigationItemSelected(1, 1);
		assertEquals(app.getString(R.string.toast_no_favorites), ShadowToast.getTextOfLatestToast());

		Preferences prefs = Preferences.getInstance(app);
		// Label, latitude and longitude arrays are written separately and read by index, so they
		// must stay the same length.
		prefs.saveStringArray(new String[] {"Opera Cafe"}, "fav_labels");
		prefs.saveDblArray(new double[] {48.2036}, "fav_lat");
		prefs.saveDblArray(new double[] {16.3694}, "fav_long");
		DestinationSearchActivity screen = launch(DestinationSearchActivity.class, searchIntent);
		MapView map = (MapView) screen.findViewById(R.id.map);
		screen.onNavigationItemSelected(1, 1);
		AlertDialog favorites = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Opera Cafe", favorites.getListView().getAdapter().getItem(0).toString());
		shadowOf(favorites).clickOnItem(0);
		idle();
		assertEquals(48.2036, map.getMap().getMarkers().get(0).getPosition().latitude, 0);

		screen.onNavigationItemSelected(2, 2);
		// The first history entry is Museum, added when the compass screen opened with that
		// destination.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Museum", map.getMap().getMarkers().get(0).getTitle());
		assertEquals(screen.getString(R.string.destination_search_footer_tap_to_confirm),
			((TextView) screen.findViewById(R.id.footer_search_label)).getText().toString());
	}
}
