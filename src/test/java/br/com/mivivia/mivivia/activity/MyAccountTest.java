/*
 * Robolectric tests of the account screen against the local Parse server. Each test signs in a new
 * user and seeds Transaction or UserPops rows with Backend. It then opens the screen, waits for
 * the history to load and checks the list rows, the balance, the redeem dialog and the server rows
 * that a redeem leaves.
 */
package br.com.mivivia.mivivia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.R;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    /**
     * The screen counts as loaded once its progress bar is no longer visible.
     */
    private static MyAccountActivity open() throws Exception {
        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        Backend.waitFor("the history", () -> account.findViewById(R.id.myaccount_activity_progress_bar).getVisibility() != View.VISIBLE);
        return account;
    }

    private static String text(MyAccountActivity account, int id) {
        // The currency text may hold a non-breaking space after "R$". It becomes a plain space so
        // the expected strings can use one.
        return ((TextView) account.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row straight from the adapter, so rows far below the visible part of the list
        // can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * The worked numbers: 100 rows of 0.2 sum to 20, and the two redeems take 20 away, so the
     * asserted R$ 3,00 is the used pop's payout. The history has 100 + 2 + 1 = 103 rows, more than
     * the 100 a Parse query returns by default.
     */
    @Test
    public void historyPastOnePageWithTheBalanceAndTheAmountStillNeeded() throws Exception {
        Backend.signIn();
        // fetchPop returns its row as a JSON string inside "result", so the string is parsed again
        // to reach objectId.
        String pop = new JSONObject(Backend.call("fetchPop", new JSONObject()).getString("result")).getString("objectId");
        // Once it is in state INSTALLED_USED, the pop counts in the balance and shows as the
        // oldest row, 102.
        Backend.call("changeUserPopState", new JSONObject().put("userpopid", pop).put("newstate", "INSTALLED_USED"));
        for (int i = 0; i < 100; i++) {
            Backend.addTransaction(i % 2 == 0 ? "REFERRED" : "REFERRERED", 0.2, null);
        }
        Backend.addTransaction("REDEEMED", -10, true);
        Backend.addTransaction("REDEEMED", -10, false);

        MyAccountActivity account = open();
        ListView list = (ListView) account.findViewById(R.id.historic_list_view);
        assertEquals(103, list.getAdapter().getCount());
        // Newest rows come first. Row 0 is the unpaid redeem with its waiting texts, row 1 the
        // paid redeem, and row 2 the last referral.
        assertEquals(account.getString(R.string.historic_redeemed_wait), row(list, 0, R.id.app_name));
        assertEquals(account.getString(R.string.historic_redeemed_wait_2), row(list, 0, R.id.app_date));
        assertEquals(account.getString(R.string.historic_redeemed), row(list, 1, R.id.app_name));
        assertEquals(account.getString(R.string.historic_share), row(list, 2, R.id.app_name));
        assertEquals("Notícias Já", row(list, 102, R.id.app_name));
        assertEquals("R$ 3,00", text(account, R.id.balance_value_text));
        assertEquals(account.getString(R.string.myaccount_moneytoredeem, "R$ 7,00"), text(account, R.id.balance_description_text));
        // R$ 3,00 is short of the R$ 10,00 minimum by R$ 7,00, so the button is off.
        assertFalse(account.findViewById(R.id.redeem_button).isEnabled());
    }

    @Test
    public void aRowWithoutAPayoutAddsNothingToTheBalance() throws Exception {
        Backend.signIn();
        Backend.addTransaction("REFERRED", 5, null);
        String id = Backend.addTransaction("REFERRED", 1, null);
        // Deletes the payout of the middle row. The balance must come to 5 + 2 = 7, with the row
        // without a payout counted as nothing.
        Backend.request("PUT", "classes/Transaction/" + id, new JSONObject().put("payout", new JSONObject().put("__op", "Delete")), null);
        Backend.addTransaction("REFERRED", 2, null);
        assertEquals("R$ 7,00", text(open(), R.id.balance_value_text));
    }

    /** Opens the redeem dialog, checks the values it offers (when given) and picks the last. */
    private static void redeem(MyAccountActivity account, String... values) {
        account.findViewById(R.id.redeem_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        if (values.length > 0) {
            assertEquals(values.length, choices.getAdapter().getCount());
        }
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], choices.getAdapter().getItem(i).toString().replace('\u00a0', ' '));
        }
        // With no values given, Math.max picks item 0, so the first choice is used without
        // checking the list.
        choices.setItemChecked(Math.max(values.length - 1, 0), true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void redeemingAValueTheBalanceCoversShowsSuccessThenReloads() throws Exception {
        Backend.signIn();
        // 17 covers both 10 and 15, so both are offered. Picking the last, 15, leaves 17 − 15 = 2
        // after the reload.
        Backend.addTransaction("REFERRED", 17, null);
        final MyAccountActivity account = open();
        assertTrue(account.findViewById(R.id.redeem_button).isEnabled());
        assertEquals(account.getString(R.string.myaccount_readytoredeem), text(account, R.id.balance_description_text));

        redeem(account, "R$ 10,00", "R$ 15,00");
        Backend.waitFor("the success panel", () -> account.findViewById(R.id.myaccount_success_layout).getVisibility() == View.VISIBLE);
        final ListView list = (ListView) account.findViewById(R.id.historic_list_view);
        // The list is emptied first, which shows that the reload clears the old rows before it
        // fills the list again.
        Backend.waitFor("the reload to start", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getCount());
        Backend.waitFor("the reload", () -> text(account, R.id.balance_value_text).equals("R$ 2,00"));
        assertEquals(View.INVISIBLE, account.findViewById(R.id.myaccount_success_layout).getVisibility());
        JSONArray redeemed = Backend.find("Transaction", new JSONObject().put("action", "REDEEMED")
                .put("user", Backend.pointer("_User", ParseUser.getCurrentUser().getObjectId())));
        // The redeem is stored as a negative payout and starts out unpaid.
        assertEquals(-15, redeemed.getJSONObject(0).getDouble("payout"), 0);
        assertFalse(redeemed.getJSONObject(0).getBoolean("paid"));
    }

    @Test
    public void aRefusedRedeemIsToastedAndCanBeRetried() throws Exception {
        Backend.signIn();
        Backend.addTransaction("REFERRED", 10, null);
        final MyAccountActivity account = open();
        // Added after the screen loaded, so the screen still offers R$ 10,00. On the server the
        // balance is 10 − 10 = 0, so the redeem is refused, and the button stays on for a retry.
        Backend.addTransaction("REDEEMED", -10, false);

        redeem(account, "R$ 10,00");
        Backend.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(account.getString(R.string.myaccount_failed_redeem), ShadowToast.getTextOfLatestToast());
        assertTrue(account.findViewById(R.id.redeem_button).isEnabled());
    }

    @Test
    public void aBlacklistedNumberIsToastedAndTheButtonStaysOff() throws Exception {
        // The number this test expects the server to block for redeems.
        Backend.signIn("11900000000");
        Backend.addTransaction("REFERRED", 10, null);
        final MyAccountActivity account = open();

        redeem(account);
        Backend.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(account.getString(R.string.myaccount_failed_redeem_blocked), ShadowToast.getTextOfLatestToast());
        // Unlike a refused redeem, a blocked number leaves the button off.
        assertFalse(account.findViewById(R.id.redeem_button).isEnabled());
    }
}
