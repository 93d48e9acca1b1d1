/*
 * Shared setup for the Robolectric tests. Before each test a fresh TelcoServer starts on a free
 * loopback port with MARKED_NUMBER as its only marked number, and Global.serverUrl points at it.
 * Its printed lines collect in console, where otpSentTo finds OTPs. Helpers drive screens by their
 * visible text: click presses a view and then awaitWork runs the main looper until the progress
 * dialog closes, and next builds whichever activity the previous screen started. openRollout,
 * openOtpSuccess and openDetectDevice chain these helpers to reach later screens.
 */
package com.brivinex.devreg.v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivinex.utils.Global;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telco.TelcoServer;

/**
 * Runs the screens as the app joins them, against the telco server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The server treats this as the only demo number marked for exceptional rollout.
     */
    static final String MARKED_NUMBER = "9000000001";

    /**
     * The server's PrintStream autoflushes into this buffer, so each printed OTP is readable at
     * once.
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    TelcoServer server;
    HttpServer page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and getPort returns the one actually bound.
        server = new TelcoServer(0, Collections.singleton(MARKED_NUMBER), new PrintStream(console, true));
        Global.serverUrl = "http://localhost:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
        // page exists only in tests that called serveOnly.
        if (page != null)
            page.stop(0);
        // The scanner classes read these properties. Clearing them stops a scanner set by one test
        // from seeming attached in the next.
        for (String property : new String[]{"fm220.serial", "fm220.description", "mfs100.serial", "mfs100.make", "mfs100.model"})
            System.clearProperty(property);
    }

    /** Points the app at a server that answers every request with that body, which is no telco reply. */
    void serveOnly(String body) throws IOException {
        // Every path gets status 200 and the given body. A length of 0 in sendResponseHeaders
        // means chunked, so any body works, even "".
        page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        page.start();
        // Replaces the url set in startServer, so later requests never reach TelcoServer.
        Global.serverUrl = "http://localhost:" + page.getAddress().getPort() + "/";
    }

    /** The first shown view whose text holds that text. */
    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches when the view's text contains the given text, ignoring
        // case, so a label only needs to be part of the text.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty())
            fail("nothing shows " + text);
        return found.get(0);
    }

    /** Clicks the shown button with that label, as its android:onClick joins it. */
    static void click(Activity activity, String label) {
        find(activity, label).performClick();
        awaitWork();
    }

    /** Runs the main looper until the latest progress dialog is dismissed. */
    static void awaitWork() {
        // Allows at most 1000 rounds of about 10 ms. Each round runs what is posted to the main
        // looper, such as results from background work. The loop returns at once if no progress
        // dialog is showing, so it is harmless after a click that starts no work.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        fail("the work did not end");
    }

    static String errorShown() {
        // Assumes the latest dialog is an AlertDialog; called when none was shown, it fails on the
        // cast or on null.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The activity that from started, built with its intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each launch can be taken
        // only once. The same intent then builds the activity, so its extras arrive as the app
        // sent them.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static GenerateOtpActivity openRollout(String label) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        click(main, label);
        return next(main, GenerateOtpActivity.class);
    }

    /** The last OTP that the server stand-in printed for the number, or null. */
    String otpSentTo(String demoNumber) {
        // Keeps the last match, so after a second Generate OTP the newest code is used. For
        // example, the line "OTP for 9100000001: 042517" gives "042517". Six digits fit the
        // server's %06d format.
        Matcher m = Pattern.compile("OTP for " + demoNumber + ": (\\d{6})").matcher(console.toString());
        String otp = null;
        while (m.find())
            otp = m.group(1);
        return otp;
    }

    void generateOtp(GenerateOtpActivity activity, String demoNumber) {
        ((EditText) activity.findViewById(R.id.etDemoNumber)).setText(demoNumber);
        click(activity, "Generate OTP");
    }

    void validateOtp(GenerateOtpActivity activity, String otp) {
        ((EditText) activity.findViewById(R.id.etOtp)).setText(otp);
        click(activity, "Validate OTP");
    }

    void prove(GenerateOtpActivity activity, String demoNumber) {
        // Types in the OTP that the server printed for this number, proving the current operator
        // and moving to the next.
        generateOtp(activity, demoNumber);
        validateOtp(activity, otpSentTo(demoNumber));
    }

    /** A normal rollout with every operator proved, up to the review screen. */
    OtpSuccessActivity openOtpSuccess() {
        // Three numbers, proved in the order Aster, Bluewave, Cirrus that the screen shows.
        GenerateOtpActivity otp = openRollout("Leadership Rollout");
        prove(otp, "9100000001");
        prove(otp, "9100000002");
        prove(otp, "9100000003");
        return next(otp, OtpSuccessActivity.class);
    }

    /** The same rollout, up to the scanner screen. */
    DetectDeviceActivity openDetectDevice() {
        OtpSuccessActivity success = openOtpSuccess();
        click(success, "Detect Fingerprint Scanner");
        DetectDeviceActivity detect = next(success, DetectDeviceActivity.class);
        // click only waited on the previous screen. This waits for any work the new screen starts
        // during its setup.
        awaitWork();
        return detect;
    }
}
