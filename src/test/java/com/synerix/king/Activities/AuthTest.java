/*
 * Drives the sign-in screens from Splash against the test server, typing into fields by id,
 * clicking, and waiting on button labels, toasts, visibility or server records. The helpers here
 * confirm dialogs, read the newest logged code and register a new account, and ChatTest reuses
 * confirmDialog. Phone codes come from the server's otps map, or, when the config's otp_mode is
 * FB, from the PhoneAuthProvider log.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.synerix.king.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Login, registration, forgot password and phone verification; the seed's account is Ravi, 9876543210 / ravi123. */
public class AuthTest extends AppTestBase {

    /**
     * Presses the positive button of the latest dialog; each send-OTP click on the SMS screens
     * opens one, and it must be confirmed before the test can go on.
     */
    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The code the Firebase stand-in logged for its last SMS. */
    static String firebaseCode() {
        // Reads the newest log entry of that tag and keeps its last six characters, so a message
        // ending in "482913" gives 482913; the log must hold at least one entry.
        String sms = ShadowLog.getLogsForTag("PhoneAuthProvider").get(ShadowLog.getLogsForTag("PhoneAuthProvider").size() - 1).msg;
        return sms.substring(sms.length() - 6);
    }

    @Test
    public void loginShowsTheServersRefusalThenLogsIn() {
        AuthLogin login = next(launch(Splash.class));
        type(login, R.id.col1, "9876543210");
        type(login, R.id.col2, "wrong1");
        click(login, R.id.login);
        // The order matters: the button first shows the refusal and then returns to its label, and
        // only then does the second attempt start.
        until(() -> text(login, R.id.login).equals("Wrong Password"));
        until(() -> text(login, R.id.login).equals("LOGIN"));

        type(login, R.id.col2, "ravi123");
        click(login, R.id.login);
        // Login opens one screen and that screen opens Home, so next is called twice.
        assertTrue(next(next(login)) instanceof Home);
        // The login answer is kept in shared values: the user name and the account's own referral
        // code.
        assertEquals("Ravi", MainActivity.getShared("Username"));
        assertEquals("RAVI10", MainActivity.getShared("ownrefcode"));
    }

    @Test
    public void loginAndRegistrationCheckTheirFieldsThenRegistrationRetriesAfterARefusal() {
        AuthLogin login = next(launch(Splash.class));
        type(login, R.id.col1, "");
        click(login, R.id.login);
        // Empty input is caught on the screen itself and shown as a field error.
        assertEquals("Please Enter Number", ((EditText) login.findViewById(R.id.col1)).getError().toString());

        click(login, R.id.register);
        AuthRegistration registration = next(login);
        type(registration, R.id.col1, "Asha");
        type(registration, R.id.col2, "900000001");
        click(registration, R.id.register);
        assertEquals("Enter Valid Number", ((EditText) registration.findViewById(R.id.col2)).getError().toString());
        type(registration, R.id.col2, "9000000011");
        type(registration, R.id.col3, "asha1");
        click(registration, R.id.register);
        assertEquals("Min Password Length : 6", ((EditText) registration.findViewById(R.id.col3)).getError().toString());
        type(registration, R.id.col3, "asha123");
        type(registration, R.id.col4, "asha124");
        click(registration, R.id.register);
        assertEquals("Passwords Do Not Match", ((EditText) registration.findViewById(R.id.col4)).getError().toString());
        // None of the field errors above reached the server, so no account exists yet.
        assertNull(server.accountByPhone("9000000011"));

        // A blank name passes the screen's checks, but the server refuses it, and the refusal
        // appears as the register button's text.
        type(registration, R.id.col1, "   ");
        type(registration, R.id.col4, "asha123");
        click(registration, R.id.register);
        until(() -> text(registration, R.id.register).equals("Please enter your name"));
        assertNull(server.accountByPhone("9000000011"));
        type(registration, R.id.col1, "Asha");
        click(registration, R.id.register);
        // The retry with a real name creates the account and, two screens later, reaches SMS phone
        // verification.
        assertTrue(next(next(registration)) instanceof AuthVerifyPhoneSMS);
        assertEquals("Asha", server.accountByPhone("9000000011").username);
    }

    /** Registers Asha (9000000011 / asha123) from the app's start and returns the screen Splash opens next. */
    static <T extends Activity> T register(String referralCode) {
        // Splash opens login, register opens the form, and after submit two hops lead to the
        // verification screen that the config's otp_mode selects.
        AuthLogin login = next(launch(Splash.class));
        click(login, R.id.register);
        AuthRegistration registration = next(login);
        type(registration, R.id.col1, "Asha");
        type(registration, R.id.col2, "9000000011");
        type(registration, R.id.col3, "asha123");
        type(registration, R.id.col4, "asha123");
        type(registration, R.id.col5, referralCode);
        click(registration, R.id.register);
        return next(next(registration));
    }

    /** A six-digit code other than the one the stand-in sent to this phone. */
    String wrongCode(String phone) {
        // Returns 000000 unless that is the code that was sent, in which case it returns 111111,
        // so the result never equals the sent code.
        return "000000".equals(server.otps.get(phone)) ? "111111" : "000000";
    }

    @Test
    public void registrationWithAReferralCodeVerifiesThePhoneBySmsAndOpensHome() throws Exception {
        AuthVerifyPhoneSMS verify = register("RAVI10");
        assertEquals("RAVI10", server.accountByPhone("9000000011").refcode);

        type(verify, R.id.number, "9000000011");
        click(verify, R.id.sendotp);
        confirmDialog();
        until(() -> shown(verify, R.id.verifypart));
        // the code goes only by SMS: the send-OTP answer carries none, and the server checks the typed one
        // (read on another thread: the UI thread reads no socket)
        ExecutorService other = Executors.newSingleThreadExecutor();
        // The request goes to the host kept in shared values, and get() waits for the whole body
        // before the check.
        String answer = other.submit(() -> new String(new URL(MainActivity.getShared("host") + "sendotp.php?a=9000000011").openStream().readAllBytes())).get();
        other.shutdown();
        assertFalse(answer.contains("otp"));
        type(verify, R.id.otp, wrongCode("9000000011"));
        click(verify, R.id.verify);
        // A wrong code shows the refusal on the verify button and leaves the account unverified.
        until(() -> text(verify, R.id.verify).equals("Wrong OTP"));
        assertFalse(server.accountByPhone("9000000011").verified);
        type(verify, R.id.otp, server.otps.get("9000000011"));
        click(verify, R.id.verify);
        // The right code from the server's map verifies the phone, and two hops reach Home.
        assertTrue(next(next(verify)) instanceof Home);
        assertTrue(server.accountByPhone("9000000011").verified);
    }

    @Test
    public void phoneVerificationRefusesANumberAnotherAccountHolds() {
        // With otp_mode set to FB, registration ends on AuthVerifyPhoneFB, and codes are read from
        // the PhoneAuthProvider log.
        server.setConfig("otp_mode", "FB");
        AuthVerifyPhoneFB verify = register("");

        // This number belongs to the seeded account, so the code check passes, but the screen
        // refuses the number and goes back to the send part.
        type(verify, R.id.number, "9876543210");
        click(verify, R.id.sendotp);
        until(() -> !ShadowLog.getLogsForTag("PhoneAuthProvider").isEmpty());
        type(verify, R.id.otp, firebaseCode());
        click(verify, R.id.verify);
        toasted("Number exists, Please enter another number");
        assertTrue(shown(verify, R.id.sendpart));

        type(verify, R.id.number, "9000000011");
        click(verify, R.id.sendotp);
        // Waits for the second logged SMS so that firebaseCode reads the new code and not the
        // first one.
        until(() -> ShadowLog.getLogsForTag("PhoneAuthProvider").size() == 2);
        type(verify, R.id.otp, firebaseCode());
        click(verify, R.id.verify);
        assertTrue(next(next(verify)) instanceof Home);
        assertTrue(server.accountByPhone("9000000011").verified);
    }

    @Test
    public void forgotPasswordBySmsRefusesAnUnknownNumberThenShowsThePasswordForATypedOrAutoReadCode() {
        AuthLogin login = next(launch(Splash.class));
        click(login, R.id.forgot);
        AuthForgotPasswordSMS forgot = next(next(login));
        type(forgot, R.id.number, "9000000099");
        click(forgot, R.id.sendotp);
        confirmDialog();
        toasted("Number Doesn't Exists");
        type(forgot, R.id.number, "9876543210");
        click(forgot, R.id.sendotp);
        confirmDialog();
        until(() -> shown(forgot, R.id.verifypart));
        type(forgot, R.id.otp, wrongCode("9876543210"));
        click(forgot, R.id.verify);
        until(() -> text(forgot, R.id.verify).equals("Wrong OTP"));
        // A wrong code keeps the password hidden.
        assertFalse(shown(forgot, R.id.passwordpart));
        // Sends the broadcast the SMS Retriever would, with a success status and the code inside
        // the text; SMS_Detector extracts the code, and the screen verifies it without anything
        // being typed.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP is " + server.otps.get("9876543210") + "\nAbCdEfGh123");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        until(() -> shown(forgot, R.id.passwordpart));
        assertEquals("ravi123", text(forgot, R.id.password));
        assertEquals("Ravi", MainActivity.getShared("Username"));

        // On a fresh screen no number is typed before sending, yet the code sent for the seeded
        // number is accepted, so the screen fills in the number itself.
        AuthForgotPasswordSMS again = launch(AuthForgotPasswordSMS.class);
        click(again, R.id.sendotp);
        confirmDialog();
        until(() -> shown(again, R.id.verifypart));
        type(again, R.id.otp, server.otps.get("9876543210"));
        click(again, R.id.verify);
        until(() -> shown(again, R.id.passwordpart));
        assertEquals("ravi123", text(again, R.id.password));
    }

    @Test
    public void forgotPasswordByFirebaseRetriesTheLookupLaterThenShowsThePasswordAfterTheSentCode() {
        server.setConfig("otp_mode", "FB");
        AuthLogin login = next(launch(Splash.class));
        click(login, R.id.forgot);
        AuthForgotPasswordFB forgot = next(next(login));
        click(forgot, R.id.contactus);
        // The contact button opens a link carrying the support number and a prefilled message.
        assertEquals("https://wa.me/919000000001?text=Hi, I am having trouble in resetting password.",
                shadowOf(forgot).getNextStartedActivity().getData().toString());
        // Makes the server fail every findUser request until failing is cleared.
        server.failing.add("findUser");
        type(forgot, R.id.number, "9876543210");
        click(forgot, R.id.sendotp);
        until(() -> server.hits.getOrDefault("findUser", 0) > 0);
        idle(2000);
        // At most two lookups in about two seconds shows that the retries are spaced out rather
        // than repeated at once.
        assertTrue(server.hits.get("findUser") <= 2);
        server.failing.clear();
        until(() -> !ShadowLog.getLogsForTag("PhoneAuthProvider").isEmpty());
        type(forgot, R.id.otp, firebaseCode().equals("000000") ? "111111" : "000000");
        click(forgot, R.id.verify);
        toasted("Invalid OTP");
        type(forgot, R.id.otp, firebaseCode());
        click(forgot, R.id.verify);
        until(() -> shown(forgot, R.id.passwordpart));
        assertEquals("ravi123", text(forgot, R.id.password));
    }
}
