package es.lanranor.feed3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;

import dalvik.system.CloseGuard;

import es.lanranor.feed3.activities.MainActivity;
import es.lanranor.feed3.util.FeedApp;
import feedstub.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user does: MainActivity with the real FeedApp, against the stub server that the
 * setting "server_url" points at. Drawer and toolbar items are tapped through their menus; a scan is
 * fed back as zxing's scanner returns it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobRunner {

    // Passes of the stub's sample data
    protected static final String LUCIA = "wbe24bd1f0ee149e39de83d714b5bf2c1", JAVIER = "w109aef431ea74627b66e9a23d5566dbb",
            MARTA = "w4208b1264d7746b293555c8b8ed0fa93";
    protected static final String CARMEN = "pd4ff6c4d01e940d6a453b9f62a8f7af8", ANDRES = "p0613305a0383449aa5e3a1b98ae819c2";
    protected static final String STAND = "s3eb7855b5b8745d6bef4547bddcb56cd"; // Tecnologías Alhambra, offers 101 and 102
    protected static final String HOTELES = "s864961a02bce42a0827b7b8c30f617d7"; // Hoteles Costa de la Luz, offers 105 and 106
    protected static final String STAFF = "s3af009a4dfde44dca5f8a023ab80aeb8";

    protected FeedServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        CloseGuard.setEnabled(false); // the handlers leave their databases to the collector: keep the log readable
        server = FeedServer.start();
        globals().edit().putString("server_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences globals() {
        return FeedApp.context.getSharedPreferences("globals", Context.MODE_PRIVATE);
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The activity made again with its saved state, as after a rotation. */
    protected void recreate() {
        controller.recreate();
        activity = controller.get();
        idle();
    }

    /** Runs the main looper until condition holds: replies come from other threads. Fails after 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs what is due on the main looper, and the next frames. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected void drawer(int id) {
        activity.navigationView.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected void toolbar(int id) {
        activity.activityMenu.performIdentifierAction(id, 0);
        idle();
    }

    protected String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Row i of the list (RecyclerView id list) in root, as its adapter creates and binds it. */
    protected View row(View root, int i) {
        RecyclerView list = root.findViewById(R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The texts of the rows that the list in root shows, each row's visible texts joined. */
    protected List<String> rows(View root) {
        RecyclerView list = root.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null)
            for (int i = 0; i < list.getAdapter().getItemCount(); i++)
                rows.add(texts(row(root, i)));
        return rows;
    }

    /** The first texts of the rows shown. */
    protected List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(root))
            titles.add(row.split(" \\| ")[0]);
        return titles;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A copy of record i of a table of the stub's data. */
    protected JSONObject sample(String table, int i) throws Exception {
        return new JSONObject(server.table(table).getJSONObject(i).toString());
    }

    /** Now, as the server writes times. */
    protected static String now() {
        return FeedApp.simpleDateFormat.format(Calendar.getInstance().getTime());
    }

    protected static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String child = texts(((android.view.ViewGroup) view).getChildAt(i));
                if (!child.isEmpty())
                    text.append(text.length() > 0 ? " | " : "").append(child);
            }
        return text.toString();
    }

    /** The dialog shown last (appcompat AlertDialog), while it is showing. */
    protected AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps the button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    protected void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The text of the snackbar shown last, or null. */
    protected String snackbar() {
        List<TextView> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void find(View view, int id, List<TextView> found) {
        if (view.getId() == id)
            found.add((TextView) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                find(((android.view.ViewGroup) view).getChildAt(i), id, found);
    }

    /** The text of view id in the dialog shown last (android.R.id.message, ...). */
    protected String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Logs in: drawer loginNav, the login button, the pass scanned, the welcome dialog answered "Sí". */
    protected void login(String pass) {
        loginButtonScan(pass);
        if (!pass.startsWith("p"))
            waitForWelcome();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    protected void loginButtonScan(String pass) {
        drawer(R.id.loginNav);
        activity.loginFragment.fragmentView.findViewById(R.id.loginButton).performClick();
        scan(pass, "QR_CODE");
    }

    protected void waitForWelcome() {
        waitFor("the welcome dialog", () -> dialog() != null && dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
    }

    /** The scanner the app started last, answered as zxing's CaptureActivity answers a read code. */
    protected void scan(String contents, String format) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null || started.requestCode != IntentIntegrator.REQUEST_CODE)
            throw new AssertionError("No scanner started");
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
        shadow.receiveResult(started.intent, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }
}
