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
        AuthLogin login = next(launch(Splash.class));
        click(login, R.id.register);
        AuthRegistration registration = next(login);
        type(registration, R.id.col1, "Asha");
        type(registration, R.id.col2, "9000000011");
        type(registration, R.id.col3, "asha123");
        type(registration, R.id.col4, "asha123");
        click(registration, R.id.register);
        Activity verify = next(next(registration));
        assertTrue(verify instanceof AuthVerifyPhoneSMS);

        StandInServer.Account account = server.accountByPhone("9000000011");
        assertEquals("Asha", account.username);
        account.verified = true;
        server.setBalance(account.id, 250);
        verify.onBackPressed();
        login = next(verify);
        assertEquals("9000000011", text(login, R.id.col1));
        click(login, R.id.login);
        Home home = next(next(login));
        until(() -> text(home, R.id.bal).equals("250"));
    }
}
