/*
 * Checks the DES helper, the email rule and the wrong-input lock in AppSettings, the lock also
 * through the login dialog.
 */
package com.ixribex.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixribex.accountmanager.R;
import com.ixribex.am.activity.AccountListActivity;
import com.ixribex.am.app.AppSettings;
import com.ixribex.am.app.MyApplication;
import com.ixribex.am.backup.CryptoUtil;
import com.ixribex.am.backup.EmailUtil;
import com.ixribex.am.backup.HashUtil;

import org.junit.Test;

public class RulesTest extends AppTestBase {

    @Test
    public void desRoundTripAndWrongKey() {
        // Keys are MD5 hashes of the master password, as the account tests decrypt with.
        String key = HashUtil.md5("secret1");
        String encrypted = CryptoUtil.desEncrypt("p@ss 密码", key);
        assertEquals("p@ss 密码", CryptoUtil.desDecrypt(encrypted, key));
        // A plain string key works too, and an encrypted hash decrypts back unchanged.
        assertEquals(key, CryptoUtil.desDecrypt(CryptoUtil.desEncrypt(key, "CHANGEME"), "CHANGEME"));
        try {
            // A wrong key must throw rather than return text.
            CryptoUtil.desDecrypt(encrypted, HashUtil.md5("secret2"));
            fail("a wrong key decrypted");
        } catch (Exception expected) {
        }
    }

    @Test
    public void emailRule() {
        // Plus signs and subdomains pass; a missing domain, a missing @, a space or null fail.
        assertTrue(EmailUtil.isEmail("li.ming+book@mail.example.cn"));
        assertFalse(EmailUtil.isEmail("li.ming@"));
        assertFalse(EmailUtil.isEmail("li.ming.example.cn"));
        assertFalse(EmailUtil.isEmail("li ming@example.cn"));
        assertFalse(EmailUtil.isEmail(null));
    }

    @Test
    public void triesRunOutIntoALockThatBlocksLoginAndEnds() {
        Context context = context();
        assertEquals(0, AppSettings.getLockedHoursLeft(context));
        for (int left = 4; left >= 0; left--) {
            // Five wrong inputs count down 4, 3, 2, 1, 0, and the fifth starts a 24-hour lock.
            assertEquals(left, AppSettings.consumeInputTimes(context));
        }
        assertEquals(24, AppSettings.getLockedHoursLeft(context));

        AccountListActivity activity = launch().get();
        login(activity, "locked@example.cn", "123456");
        // While locked, login shows the lock tip with 24 hours and sets no user.
        assertEquals(activity.getString(R.string.lock_tip, 24), dialogText(R.id.set_tip));
        assertNull(MyApplication.getInstance().getCurrentUser());

        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        // Moving lock_time in the settings preferences 25 hours back ends the lock, and the next
        // wrong input leaves 4 again.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("lock_time", dayAgo).commit();
        assertEquals(0, AppSettings.getLockedHoursLeft(context));
        assertEquals(4, AppSettings.consumeInputTimes(context));
    }
}
