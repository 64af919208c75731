/*
 * Exercises PointsAdd, PointsAddManual, PointsWithdraw and PointsBank against a test server after
 * a login as Ravi. Each test fills fields with type and taps with click. It then checks field
 * errors and toasts, and what reached the server's deposits, its withdrawals or the account's bank
 * map. Config keys set on the server before a launch change limits, times and texts, and
 * preferences written through MainActivity carry fetched values between launches. Screenshots, QR
 * saving and downloads go through Robolectric shadows of the clipboard, content resolver and
 * activity results.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.synerix.king.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import standin.StandInServer;

/** Adding points (screenshot request, QR page), the offline request, withdrawal and payout details; Ravi starts with 1000. */
public class PointsTest extends AppTestBase {
    /** A real PNG: the screen decodes the screenshot to show it, which needs Robolectric's native graphics (legacy ones decode no file descriptor). */
    static byte[] shot() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is 4 × 4, so a shown screenshot 4 pixels wide proves the screen decoded this
        // file.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    static String error(Activity screen, int id) {
        CharSequence e = ((EditText) screen.findViewById(id)).getError();
        // Null when the field has no error, so callers can assert that no error is shown.
        return e == null ? null : e.toString();
    }

    /** A UTR the screen accepts: this year's last digit, day 123, then digits. */
    static String utr() {
        // e.g. in a year ending in 5 this gives 512345678901.
        return Calendar.getInstance().get(Calendar.YEAR) % 10 + "12345678901";
    }

    /** Picks "Camera" (0) or "Gallery" (1) in the screenshot dialog; returns the activity started for the picture. */
    static Intent pick(PointsAdd add, int option) {
        click(add, R.id.uploadScreenshot);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        return shadowOf(add).getNextStartedActivityForResult().intent;
    }

    StandInServer.Account ravi() {
        return server.accountByPhone("9876543210");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void depositWithAGalleryScreenshotReachesTheServerWithTheComputedAmount() throws Exception {
        // Two ids are separated by ';', and only the first is shown and copied.
        server.setConfig("upiID", "kingplay@upi;second@upi");
        Home home = loginAsRavi();
        click(home, R.id.nav3);
        PointsAdd add = next(home);
        until(() -> text(add, R.id.upiText).equals("UPI: kingplay@upi"));
        assertTrue(text(add, R.id.trouble).startsWith("Pay to the UPI id below"));
        assertEquals("Deposit Time : 12:00 AM - 11:59 PM", text(add, R.id.timings));
        assertEquals("Minimum Add Amt ₹100", text(add, R.id.minAmt));
        until(() -> ((ImageView) add.findViewById(R.id.qrImage)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) add.findViewById(R.id.qrImage)).getDrawable()).getBitmap().getWidth() == 21);
        click(add, R.id.copyUpi);
        assertEquals("kingplay@upi", ((ClipboardManager) add.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("UPI Copied", ShadowToast.getTextOfLatestToast());
        click(add, R.id.send);
        // send starts the chat screen, checked by its class name.
        assertEquals("com.synerix.king.Chat.Activities.ChatActivity", shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        type(add, R.id.amt, "500");
        // 500 is under 1000, so a 2% charge of 10 leaves 490, and the offline bonus is 5% of 500,
        // which is 25.
        assertEquals("You will add ₹490.0 (2.0% Charge for <1000)\nOffline Bonus ₹25 (5%)", text(add, R.id.cutoff));
        assertEquals("Pay (OFFLINE) ₹500", text(add, R.id.pay));
        type(add, R.id.utr, utr());
        byte[] shot = shot();
        // The picked file is written to the cache and handed back as a file Uri in the gallery
        // result.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        Files.write(picked.toPath(), shot);
        Intent gallery = pick(add, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(4, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.paymentScreenshot)).getDrawable()).getBitmap().getWidth());
        click(add, R.id.pay);
        toasted("Payment Request Submitted");
        // A submitted request clears the amount and stores a deposit with the 490 net, the UTR,
        // Pending and the exact screenshot bytes.
        assertEquals("", text(add, R.id.amt));
        StandInServer.Deposit deposit = server.deposits.get(0);
        assertEquals(490, deposit.amount);
        assertEquals(utr(), deposit.ref);
        assertEquals("Pending", deposit.status);
        assertArrayEquals(shot, deposit.file);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void depositChecksRefuseBeforeTheServerAndTheServersRefusalIsShown() throws Exception {
        loginAsRavi();
        PointsAdd add = launch(PointsAdd.class);
        until(() -> text(add, R.id.upiText).length() > 0);
        type(add, R.id.amt, "500");
        // Clearing the field after typing checks an empty amount, which is refused like 50 with
        // the minimum of 100.
        type(add, R.id.amt, "");
        click(add, R.id.pay);
        assertEquals("Minimum Add : 100", error(add, R.id.amt));
        type(add, R.id.amt, "50");
        click(add, R.id.pay);
        assertEquals("Minimum Add : 100", error(add, R.id.amt));
        type(add, R.id.amt, "1500");
        // 1500 is 1000 or more, so only the bonus line is shown: 5% of 1500 is 75.
        assertEquals("Offline Bonus ₹75 (5%)", text(add, R.id.cutoff));
        String year = "" + Calendar.getInstance().get(Calendar.YEAR) % 10, other = "" + (Calendar.getInstance().get(Calendar.YEAR) + 1) % 10;
        // Too short; this year's digit with day 370; a different year's digit with day 123.
        String[][] bad = {{"1234", "Enter Valid UTR"}, {year + "370" + "12345678", "Invalid UTR"}, {other + "123" + "12345678", "Invalid UTR"}};
        for (String[] utr : bad) {
            type(add, R.id.utr, utr[0]);
            click(add, R.id.pay);
            assertEquals(utr[0], utr[1], error(add, R.id.utr));
        }
        type(add, R.id.utr, utr());
        click(add, R.id.pay);
        // A valid UTR without a screenshot is still refused, by toast.
        assertEquals("Upload Screenshot", ShadowToast.getTextOfLatestToast());

        // A deposit stored earlier with the same ref makes the server refuse the later submit, so
        // no second deposit is added.
        StandInServer.Deposit earlier = new StandInServer.Deposit();
        earlier.ref = utr();
        earlier.method = "Offline UTR " + utr();
        server.deposits.add(earlier);
        // With the camera permission granted, the Camera option starts a capture whose output Uri
        // comes from the app's provider authority.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent camera = pick(add, 0);
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.synerix.king.provider", out.getAuthority());
        // The photo is written to the external files dir under the Uri's last segment before the
        // result arrives, so the screen finds a real file there.
        Files.write(new File(add.getExternalFilesDir(null), out.getLastPathSegment()).toPath(), shot());
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        click(add, R.id.pay);
        toasted("UTR already submitted");
        assertEquals(1, server.deposits.size());

        // A deposit window of a single instant at 23:59:59 is fetched into preferences by one
        // launch, and the next launch's pay is then refused with the window times.
        server.setConfig("deposit_start", "23:59:59");
        server.setConfig("deposit_end", "23:59:59");
        launch(PointsAdd.class);
        until(() -> MainActivity.getShared("deposit_start").equals("23:59:59"));
        click(launch(PointsAdd.class), R.id.pay);
        assertEquals("Deposit Time : 11:59 PM - 11:59 PM", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrSheetLoadsThePageWithItsParametersSavesTheQrAndClosesOnPayment() {
        // qrmaxadd caps QR payments at 3000, while the minimum of 100 still holds.
        server.setConfig("qrmaxadd", "3000");
        loginAsRavi();
        PointsAdd add = launch(PointsAdd.class);
        type(add, R.id.amt, "50");
        click(add, R.id.payqr);
        assertEquals("Minimum Deposit : 100", error(add, R.id.amt));
        type(add, R.id.amt, "3500");
        click(add, R.id.payqr);
        assertEquals("Maximum QR Pay : 3000", error(add, R.id.amt));

        type(add, R.id.amt, "700");
        click(add, R.id.payqr);
        WebView page = add.bottomSheetDialog.findViewById(R.id.qrpage);
        // The sheet's page gets the user id, the name, the amount and the phone as parameters a to
        // d.
        assertEquals(server.base + "/qrpage.html?a=" + ravi().id + "&b=Ravi&c=700&d=9876543210", shadowOf(page).getLastLoadedUrl());
        assertEquals("Scan the code with any UPI app. Tap Download to keep it.", ((TextView) add.bottomSheetDialog.findViewById(R.id.cntnt)).getText().toString());

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The next insert id is set to 0, and the stream registered at Downloads/1 captures what
        // saveQR writes for that insert.
        shadowOf(add.getContentResolver()).setNextDatabaseIdForInserts(0);
        // saveQR is called as the page would call it, with a base64 data URL; the decoded bytes 1,
        // 2, 3 must land in the Download folder.
        shadowOf(add.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        ((PointsAdd.WebAppInterface) shadowOf(page).getJavascriptInterface("AndroidApp")).saveQR("data:image/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP));
        toasted("QR Code Downloads mai save ho gaya");
        assertArrayEquals(new byte[]{1, 2, 3}, saved.toByteArray());
        assertEquals("Download", shadowOf(add.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));

        String upi = "upi://pay?pa=kingplay@upi&am=700";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, upi));
        assertEquals(upi, shadowOf(add).getNextStartedActivity().getDataString());
        // The addPoints.php link closes the sheet and restarts the app at Splash.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.base + "/addPoints.php?a=" + ravi().id + "&b=QR&c=700");
        assertTrue(next(add) instanceof Splash);
        assertFalse(add.bottomSheetDialog.isShowing());
    }

    @Test
    public void offlineRequestIsStoredAndOpensThePassbook() {
        Home home = loginAsRavi();
        click(home, R.id.menu_addmanual);
        PointsAddManual manual = next(home);
        assertEquals("Send the amount to one of these numbers, then submit the request.", text(manual, R.id.trouble));
        click(manual, R.id.send);
        assertEquals("https://wa.me/919000000001?text=Hi", shadowOf(manual).getNextStartedActivity().getDataString());
        type(manual, R.id.col2, "50");
        click(manual, R.id.pay);
        // 50 is under the 100 minimum, and 98765 has only five digits, so it is refused as a
        // number.
        assertEquals("Minimum Deposit : 100", error(manual, R.id.col2));
        type(manual, R.id.col2, "300");
        type(manual, R.id.col3, "98765");
        click(manual, R.id.pay);
        assertEquals("Please Enter Valid Number", error(manual, R.id.col3));
        type(manual, R.id.col3, "9876543210");
        click(manual, R.id.pay);
        toasted("Your Request Taken Successfully");
        // Success opens the passbook and stores a Pending deposit of 300 whose method names the
        // given number.
        assertTrue(next(manual) instanceof HistoryPassbook);
        StandInServer.Deposit deposit = server.deposits.get(0);
        assertEquals(300, deposit.amount);
        assertEquals("Paytm (9876543210)", deposit.method);
        assertEquals("Pending", deposit.status);
    }

    @Test
    public void withdrawalWithinTheLimitsIsTakenFromTheBalance() {
        Home home = loginAsRavi();
        until(() -> text(home, R.id.bal).equals("1000"));
        click(home, R.id.menu_withdraw);
        PointsWithdraw withdraw = next(home);
        // The daily count shown as 0 / 3 confirms the screen has loaded its limits before typing.
        until(() -> text(withdraw, R.id.limit).equals("Used Daily Withdraw Requests : 0 / 3"));
        assertEquals("Withdraw Time : 12:00 AM - 11:59 PM", text(withdraw, R.id.timings));
        type(withdraw, R.id.col2, "600");
        // 600 plus a 2% fee of 12 is charged, 1000 - 612 = 388, and the details record 600 as the
        // net.
        assertEquals("+ Processing Fee ₹12.0 (2.0%)", text(withdraw, R.id.cutoff));
        click(withdraw, R.id.pay);
        toasted("Request Taken Successfully");
        Home after = next(withdraw);
        assertEquals(388, ravi().balance);
        assertEquals(612, server.withdrawals.get(0).amount);
        assertTrue(server.withdrawals.get(0).details.endsWith("Net Withdraw : 600</font>"));
        until(() -> text(after, R.id.bal).equals("388"));
    }

    @Test
    public void withdrawalsPastTheBalanceTheMinimaOrTheDailyLimitAreRefused() {
        server.setConfig("minstay", "400");
        Home home = loginAsRavi();
        until(() -> text(home, R.id.bal).equals("1000"));
        PointsWithdraw withdraw = launch(PointsWithdraw.class);
        until(() -> text(withdraw, R.id.limit).length() > 0);
        // 1000 is refused with the available balance; 700 leaves 300, under minstay 400; empty and
        // 400 are under the 500 minimum.
        String[][] cases = {{"1000", "Available : 1000"}, {"700", "You should leave 400 in wallet"}, {"", "Min Withdraw : 500"}, {"400", "Min Withdraw : 500"}};
        for (String[] c : cases) {
            type(withdraw, R.id.col2, c[0]);
            click(withdraw, R.id.pay);
            assertEquals(c[0], c[1], error(withdraw, R.id.col2));
        }
        // The server balance falls to 100 while the screen still passes 500, so the server's
        // refusal comes back as a toast.
        server.setBalance(ravi().id, 100);
        type(withdraw, R.id.col2, "500");
        click(withdraw, R.id.pay);
        toasted("Insufficient Balance");

        // A limit of 0 refuses any request with a field error. A start time of 23:59:59, fetched
        // by that launch, makes the next launch refuse pay with the window times.
        server.setConfig("withdraw_limit", "0");
        server.setConfig("withdraw_start", "23:59:59");
        PointsWithdraw again = launch(PointsWithdraw.class);
        until(() -> text(again, R.id.limit).equals("Used Daily Withdraw Requests : 0 / 0"));
        type(again, R.id.col2, "490");
        click(again, R.id.pay);
        assertEquals("Daily Request Limit Reached", error(again, R.id.col2));
        click(launch(PointsWithdraw.class), R.id.pay);
        assertEquals("Withdraw Time : 11:59 PM - 11:59 PM", ShadowToast.getTextOfLatestToast());
        // None of these refusals created a withdrawal.
        assertTrue(server.withdrawals.isEmpty());
    }

    @Test
    public void payoutDetailsSavedComeBackInTheScreenAndTheWithdrawal() {
        Home home = loginAsRavi();
        click(home, R.id.menu_bank);
        PointsBank bank = next(home);
        assertEquals("Your withdrawals are paid to these details.", text(bank, R.id.trouble));
        // ids[i] gets values[i]; col1 takes the account password, which the save checks.
        int[] ids = {R.id.upi_id, R.id.acc_holder, R.id.acc_number, R.id.acc_ifsc, R.id.acc_pin, R.id.acc_city, R.id.acc_phone};
        String[] values = {"ravi@upi", "Ravi & Kumar", "123456789012", "SBIN0001234", "400001", "Mumbai", "9876500000"};
        for (int i = 0; i < ids.length; i++) type(bank, ids[i], values[i]);
        type(bank, R.id.col1, "ravi123");
        click(bank, R.id.save);
        toasted("Updated Successfully");
        assertTrue(next(bank) instanceof Home);
        assertEquals("9876500000", ravi().bank.get("acc_phone"));

        // Clearing the stored copies shows that the relaunched screen refills from the server, not
        // from preferences.
        for (String key : new String[]{"acc_upiid", "acc_number", "acc_holder", "acc_phone"}) MainActivity.putShared(key, "");
        PointsBank again = launch(PointsBank.class);
        until(() -> text(again, R.id.acc_number).equals("123456789012"));
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(again, ids[i]));

        PointsWithdraw withdraw = launch(PointsWithdraw.class);
        // The withdraw screen fetches the details and the balance into preferences, and its
        // request then carries them in its details text.
        until(() -> MainActivity.getShared("acc_number").equals("123456789012") && MainActivity.getShared("Balance").equals("1000"));
        type(withdraw, R.id.col2, "600");
        click(withdraw, R.id.pay);
        until(() -> !server.withdrawals.isEmpty());
        assertTrue(server.withdrawals.get(0).details.startsWith("----UPI----<br>ravi@upi<br>----BANK ACCOUNT----<br>Acc No : 123456789012<br>Acc Name : Ravi & Kumar<br>IFSC : SBIN0001234<br>Pin : 400001"));
    }

    @Test
    public void failedPayoutDetailsRequestsAreSentAgainLater() {
        loginAsRavi();
        // Both the save and the fetch fail. Within two idle seconds the save may be sent at most
        // twice and the fetch at most three times, so both are retried after a delay.
        server.failing.add("bankDetailsUpdate");
        server.failing.add("bankDetails");
        PointsBank bank = launch(PointsBank.class);
        type(bank, R.id.upi_id, "ravi@upi");
        type(bank, R.id.col1, "ravi123");
        click(bank, R.id.save);
        launch(PointsWithdraw.class);
        until(() -> server.hits.getOrDefault("bankDetailsUpdate", 0) > 0 && server.hits.getOrDefault("bankDetails", 0) > 1);
        idle(2000);
        assertTrue(server.hits.get("bankDetailsUpdate") <= 2 && server.hits.get("bankDetails") <= 3);
        // Letting the save through makes its next retry succeed with the success toast.
        server.failing.remove("bankDetailsUpdate");
        toasted("Updated Successfully");
        // A change made on the server while the fetch still fails arrives in preferences once a
        // later fetch succeeds.
        ravi().bank.put("acc_upiid", "later@upi");
        server.failing.clear();
        until(() -> MainActivity.getShared("acc_upiid").equals("later@upi"));
    }

    @Test
    public void wrongPasswordOrHalfBankDetailsRefuseTheSave() {
        loginAsRavi();
        PointsBank bank = launch(PointsBank.class);
        type(bank, R.id.upi_id, "ravi@upi");
        // ravi124 is not the account's password, ravi123.
        type(bank, R.id.col1, "ravi124");
        click(bank, R.id.save);
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        type(bank, R.id.upi_id, "");
        // With no UPI id and only a holder name filled in, the save is refused with a name error,
        // and the account's bank map stays null.
        type(bank, R.id.acc_holder, "Ravi");
        type(bank, R.id.col1, "ravi123");
        click(bank, R.id.save);
        assertEquals("Enter Full Name", error(bank, R.id.acc_holder));
        assertNull(ravi().bank);
    }
}
