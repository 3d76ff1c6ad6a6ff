/*
 * The start command's host part: Robolectric stands in for the Android device. It starts the
 * stand-in server, points the app's "server_url" setting at it, opens TransactionDetailsActivity
 * the way the app does (an Intent with the extra "id" of -Did=N), lets the load finish, prints the
 * texts that the screen shows and writes target/screen-N.png. Run: see README.md.
 */
package server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;
import com.w38s.TransactionDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import utils.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        int id = Integer.parseInt(System.getProperty("id", "1"));
        StubServer server = host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id);
        Activity activity = open(intent);
        System.out.println("== Transaction " + id + " ==");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1600);
        texts(root).forEach(System.out::println);
        Menu menu = ((Toolbar) activity.findViewById(com.boskuota01.android.R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) System.out.println("menu: " + menu.getItem(i).getTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            texts(dialog.getWindow().getDecorView()).forEach(System.out::println);
        }
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) System.out.println("started: " + started);
        if (activity.isFinishing()) System.out.println("(the screen closed)");
        Bitmap bitmap = Bitmap.createBitmap(720, 1600, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + id + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen-" + id + ".png");
        server.stop();
    }

    private static StubServer server;

    /** Starts the stand-in server and does the host's part: the app's setting points at the server. */
    public static StubServer host() throws Exception {
        server = new StubServer(0);
        try {
            // Android creates the app's content providers; Robolectric doesn't, so PicassoProvider's part is done here.
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // An earlier run in this sandbox did it.
        }
        new Config(RuntimeEnvironment.getApplication()).getPreferences().edit().putString("server_url", server.url()).apply();
        // Frames are drawn as the host's clock runs (see waitFor), so an endless animation ends no wait.
        ShadowChoreographer.setPaused(true);
        return server;
    }

    /** Opens the screen and runs the main thread until its transaction is shown or it closes. */
    public static TransactionDetailsActivity open(Intent intent) throws InterruptedException {
        TransactionDetailsActivity activity;
        // As on a device, the screen's first frames (its options menu) come before the network's answer.
        synchronized (server) {
            activity = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        waitFor(() -> activity.isFinishing() || activity.findViewById(com.boskuota01.android.R.id.content).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    /** Runs the main thread and its clock until the condition holds, for 15 s at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The texts that the view shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
