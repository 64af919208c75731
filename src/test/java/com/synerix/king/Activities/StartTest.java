/*
 * Registers a new user, checks that the server holds the account, then goes back to login and
 * checks that Home shows the balance set on the server.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.synerix.king.R;

import org.junit.Test;

import standin.StandInServer;

public class StartTest extends AppTestBase {

    @Test
    public void registersThenLogsInAndLandsOnHomeWithTheServersBalance() {
        Activity verify = AuthTest.register("");
        assertTrue(verify instanceof AuthVerifyPhoneSMS);

        StandInServer.Account account = server.accountByPhone("9000000011");
        assertEquals("Asha", account.username);
        account.verified = true;
        // Setting the balance on the server before login gives Home a known value, 250, to wait
        // for.
        server.setBalance(account.id, 250);
        verify.onBackPressed();
        AuthLogin login = next(verify);
        assertEquals("9000000011", text(login, R.id.col1));
        click(login, R.id.login);
        // Login starts one more screen before Home, hence the two next calls.
        Home home = next(next(login));
        until(() -> text(home, R.id.bal).equals("250"));
    }
}
