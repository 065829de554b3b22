/*
 * Robolectric tests of the login screen. They check that the launcher intent resolves to
 * LoginActivity under the QxApp application and that the tabs swap the login and register boxes.
 * They check that empty fields are refused before any request, and that a wrong password shows the
 * server's message while the right one opens MainActivity. They also check that a kept session
 * skips the form, while a lost one sends MainActivity back to login.
 */
package com.zalnovio.app;

import static com.zalnovio.app.Screens.await;
import static com.zalnovio.app.Screens.next;
import static com.zalnovio.app.Screens.start;
import static com.zalnovio.app.Screens.text;
import static com.zalnovio.app.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void launcherOpensLoginFormAndToggleSwitchesBoxes() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof QxApp);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zalnovio.app");
        // Resolving ACTION_MAIN with CATEGORY_LAUNCHER reads the manifest, so the start screen is
        // found as the launcher would find it rather than named by the test.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity a = start(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
        assertTrue(a instanceof LoginActivity);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.registerBox).getVisibility());

        // Each tab click shows one box and hides the other; clicking back restores the first
        // state.
        a.findViewById(R.id.tabRegister).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.loginBox).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.registerBox).getVisibility());
        a.findViewById(R.id.tabLogin).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginBox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.registerBox).getVisibility());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeSending() {
        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.inputUsername, "someone");
        a.findViewById(R.id.btnLogin).performClick();
        // Only the username is filled, so the check fails without waiting for any reply.
        assertEquals("请填写账号和密码", text(a, R.id.tip));
        type(a, R.id.inputShopName, "店");
        type(a, R.id.inputRegPwd, "pw");
        a.findViewById(R.id.btnRegister).performClick();
        // The register form lacks its username, which gives the register form's own message.
        assertEquals("请填写店名、账号和密码", text(a, R.id.tip));
    }

    @Test
    public void registerThenLogInAgainAndWrongPasswordShowsMessage() throws Exception {
        String user = Screens.registerShop("老王汽修");
        assertTrue(SessionStore.isLoggedIn());
        assertEquals("老王汽修", SessionStore.shopName());
        assertTrue(SessionStore.isAdmin());
        // Dropping the session makes the next LoginActivity show its form instead of moving on.
        ApiClient.clearSession();

        LoginActivity a = start(LoginActivity.class, null);
        type(a, R.id.inputUsername, user);
        type(a, R.id.inputPassword, "wrong");
        a.findViewById(R.id.btnLogin).performClick();
        // The 401 for a wrong password arrives later, so its message is awaited.
        await(() -> text(a, R.id.tip).equals("账号或密码错误"));

        type(a, R.id.inputPassword, "pw");
        a.findViewById(R.id.btnLogin).performClick();
        assertTrue(next(a) instanceof MainActivity);
        assertEquals("老王汽修", SessionStore.shopName());
    }

    @Test
    public void keptSessionSkipsLoginAndMainReturnsToLoginOn401() throws Exception {
        Screens.registerShop("店一");
        LoginActivity again = start(LoginActivity.class, null);
        assertTrue(next(again) instanceof MainActivity);
        // With the session from registerShop kept, LoginActivity opens MainActivity and finishes
        // itself.
        assertTrue(again.isFinishing());

        // Without the session cookie the server answers 401.
        ApiClient.clearSession();
        MainActivity ended = start(MainActivity.class, null);
        // MainActivity's request is answered with 401, after which it starts LoginActivity and
        // finishes.
        assertTrue(next(ended) instanceof LoginActivity);
        assertTrue(ended.isFinishing());
    }
}
