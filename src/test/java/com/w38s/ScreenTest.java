/*
 * Base class for the screen tests: runs each subclass under Robolectric, starts a new StubServer
 * before every test through Launch.host and stops it afterwards. The helpers build the details
 * intent, click and let the looper run, read shown texts, invoke menu items and find a transaction
 * in the server's data.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.Launch;
import server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Each test gets a fresh stand-in server and the app's setting pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Set anew for each test by startServer; subclasses read its data and url.
     */
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = Launch.host();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds the intent the way the app opens a transaction: TransactionDetailsActivity with the
     * id as the "id" extra.
     */
    static Intent byId(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id);
    }

    /** Clicks the view, runs the host's clock past the click's messages and gives the newest dialog. */
    static Dialog click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ShadowDialog.getLatestDialog();
    }

    static String shown(View view) {
        return String.join("|", Launch.texts(view));
    }

    static String shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog is showing, so a startsWith wait keeps polling instead of
        // failing.
        return dialog != null && dialog.isShowing() ? shown(dialog.getWindow().getDecorView()) : "";
    }

    static void clickMenu(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the title as a CharSequence; invoke then runs the item as a
            // tap would.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
                return;
            }
        }
        fail("No menu item " + title);
    }

    JSONObject stored(int id) throws JSONException {
        // The loop has no bound: an id that is not in the data runs past the array's end, and
        // getJSONObject throws JSONException.
        for (int i = 0; ; i++) {
            JSONObject trx = server.data().getJSONArray("transactions").getJSONObject(i);
            if (trx.getInt("id") == id) return trx;
        }
    }
}
