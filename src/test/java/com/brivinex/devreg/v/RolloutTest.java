/*
 * Drives the OTP screen from MainActivity. In a leadership rollout each operator's number must be
 * proved in the order Aster, Bluewave, Cirrus, while an exceptional rollout also shows Skip. OTPs
 * are read from the server's printed output. On the last operator of an exceptional rollout,
 * moving on depends on the server confirming that a marked number was proved: without one, Skip is
 * hidden and the end leads back to MainActivity; with one, the last operator may be skipped, and
 * skipped operators are passed on as "Skipped". A dead server or a reply that isn't a telco reply
 * shows the same generic error.
 */
package com.brivinex.devreg.v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** From MainActivity through the operators' OTPs to OtpSuccessActivity. */
public class RolloutTest extends AppTestBase {

    @Test
    public void leadershipRolloutOpensOtpScreenWithoutSkip() {
        GenerateOtpActivity otp = openRollout("Leadership Rollout");

        assertEquals("Aster Demo Number:", text(otp, R.id.textViewDemoNumber));
        // Validation stays hidden until an OTP has been generated.
        assertFalse(shown(otp, R.id.btnSkipOtp));
        assertFalse(shown(otp, R.id.layoutValidateOtp));
    }

    @Test
    public void exceptionalRolloutShowsSkip() {
        GenerateOtpActivity otp = openRollout("Exceptional Rollout");

        assertEquals("Aster Demo Number:", text(otp, R.id.textViewDemoNumber));
        assertTrue(shown(otp, R.id.btnSkipOtp));
    }

    @Test
    public void generateOtpSendsOtpOnlyForTenCharacterNumber() {
        GenerateOtpActivity otp = openRollout("Leadership Rollout");

        // With five digits the request is refused before an OTP is made: console stays empty
        // because only generating an OTP prints.
        generateOtp(otp, "91234");
        assertEquals("Please enter a valid demo number!", errorShown());
        assertEquals("", console.toString());

        generateOtp(otp, "9123456789");
        assertTrue(shown(otp, R.id.layoutValidateOtp));
        assertNotNull(otpSentTo("9123456789"));
    }

    @Test
    public void validateOtpMovesOnOnlyWithTheSentOtp() {
        GenerateOtpActivity otp = openRollout("Leadership Rollout");
        generateOtp(otp, "9123456789");
        String sent = otpSentTo("9123456789");

        validateOtp(otp, "12345");
        assertEquals("Please enter a valid OTP!", errorShown());
        // Picks a six-digit code that is sure to differ from the one sent.
        validateOtp(otp, sent.equals("000000") ? "111111" : "000000");
        assertEquals("OTP Validation failed. Please enter a valid OTP", errorShown());
        assertEquals("Aster Demo Number:", text(otp, R.id.textViewDemoNumber));

        // The right OTP moves to the next operator and hides validation again.
        validateOtp(otp, sent);
        assertEquals("Bluewave Demo Number:", text(otp, R.id.textViewDemoNumber));
        assertFalse(shown(otp, R.id.layoutValidateOtp));
    }

    @Test
    public void skipMovesToNextOperator() {
        GenerateOtpActivity otp = openRollout("Exceptional Rollout");

        click(otp, "Skip");

        assertEquals("Bluewave Demo Number:", text(otp, R.id.textViewDemoNumber));
        // Skipping makes no OTP.
        assertEquals("", console.toString());
    }

    @Test
    public void exceptionalRolloutWithoutMarkedNumberReturnsToMain() {
        GenerateOtpActivity otp = openRollout("Exceptional Rollout");
        // Two skips reach Cirrus, the third and last operator.
        click(otp, "Skip");
        click(otp, "Skip");

        // The last operator is shown, and may not be skipped while no marked number is proved.
        assertEquals("Cirrus Demo Number:", text(otp, R.id.textViewDemoNumber));
        assertFalse(shown(otp, R.id.btnSkipOtp));
        // Cirrus is proved with an unmarked number, so no marked number is proved in this session.
        prove(otp, "9100000003");

        assertEquals("You need to enter atleast one valid demo number that is marked for exception rollout!", errorShown());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitWork();
        next(otp, MainActivity.class);
        assertTrue(otp.isFinishing());
    }

    @Test
    public void exceptionalRolloutWithMarkedNumberMaySkipLastOperator() {
        GenerateOtpActivity otp = openRollout("Exceptional Rollout");
        // Aster gets the marked number, and then Bluewave is skipped.
        prove(otp, MARKED_NUMBER);
        click(otp, "Skip");

        assertEquals("Cirrus Demo Number:", text(otp, R.id.textViewDemoNumber));
        assertTrue(shown(otp, R.id.btnSkipOtp));
        click(otp, "Skip");

        Intent intent = shadowOf(otp).getNextStartedActivity();
        // The numbers follow the operator order: Aster's proved number, then two skips.
        assertArrayEquals(new String[]{MARKED_NUMBER, "Skipped", "Skipped"}, intent.getStringArrayExtra("DEMO_NUMBERS"));
    }

    @Test
    public void failedFinalCheckLeavesLastOperatorToTryAgain() {
        GenerateOtpActivity otp = openRollout("Exceptional Rollout");
        click(otp, "Skip");
        // The server goes down after the first skip. The error is expected once Skip is pressed on
        // the last operator, and again on a retry, with Cirrus still showing.
        server.stop();
        click(otp, "Skip");
        click(otp, "Skip");
        assertEquals("Error in sending/receiving data!", errorShown());

        click(otp, "Skip");
        assertEquals("Error in sending/receiving data!", errorShown());
        assertEquals("Cirrus Demo Number:", text(otp, R.id.textViewDemoNumber));
    }

    @Test
    public void otpSuccessListsNumbersAndOpensDetectDevice() {
        OtpSuccessActivity success = openOtpSuccess();
        // One line per operator in order, with the trailing newline trimmed off.
        assertEquals("Aster: 9100000001\nBluewave: 9100000002\nCirrus: 9100000003", text(success, R.id.tvDemoNumbers));

        click(success, "Detect Fingerprint Scanner");
        Intent intent = shadowOf(success).getNextStartedActivity();
        assertEquals(DetectDeviceActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("SESSION_KEY"));
        // The session key goes through unchanged. The unlock keys are Global's empty defaults.
        assertEquals(success.getIntent().getStringExtra("SESSION_KEY"), intent.getStringExtra("SESSION_KEY"));
        assertEquals("", intent.getStringExtra("MFS100_KEY"));
        assertEquals("", intent.getStringExtra("FM220_KEY"));
    }

    @Test
    public void unreachableServerOrEmptyReplyShowsError() throws Exception {
        // Stopped before the first screen, so even opening a session fails.
        server.stop();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        click(main, "Leadership Rollout");
        assertEquals("Error in sending/receiving data!", errorShown());

        // A status 200 with an empty body is not a telco reply, so it gives the same error.
        serveOnly("");
        click(main, "Exceptional Rollout");
        assertEquals("Error in sending/receiving data!", errorShown());
    }
}
