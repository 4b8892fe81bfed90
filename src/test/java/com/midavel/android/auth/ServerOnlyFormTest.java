/*
 * Covers the form that asks only for a server address, driven through static fields of
 * BitrixMobileAuthForm. save types an address, presses the save button and returns the message
 * that follows. The cases are an empty address, no active network, and an address with no mobile
 * app server. Then editUser prefills a valid address, and saving it opens the start page. The
 * progress view stays shown until onPageFinished is called on the WebView's client.
 */
package com.midavel.android.auth;

import static com.midavel.android.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerOnlyFormTest {
    static String save(String server) throws Exception {
        BitrixMobileAuthForm.edTxtServer.setText(server);
        BitrixMobileAuthForm.btnSave.performClick();
        return message();
    }

    @Test
    public void serverOnlyFormStartsTheWebApp() throws Exception {
        launch();
        BitrixMobileAuthForm.addNewUser();
        assertTrue(BitrixMobileAuthForm.edTxtServer.isShown());
        assertEquals("", BitrixMobileAuthForm.edTxtServer.getText().toString());
        assertEquals("Заполните все поля", save(""));
        var cm = (ConnectivityManager) AppActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept and restored right after the offline check; otherwise
        // the next save would also report no connection.
        var net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Нет подключения к интернету", save(PORTAL));
        shadowOf(cm).setActiveNetworkInfo(net);
        assertEquals("По этому адресу нет сервера мобильного приложения", save(PORTAL + "/nothing"));
        BitrixMobileAuthForm.editUser(PORTAL);
        assertEquals(PORTAL, BitrixMobileAuthForm.edTxtServer.getText().toString());
        BitrixMobileAuthForm.btnSave.performClick();
        waitFor(() -> (PORTAL + "/mobile/start.html").equals(pageUrl()));
        assertFalse(BitrixMobileAuthForm.edTxtServer.isShown());
        assertTrue(shown(R.id.progress));
        WebView web = (WebView) AppActivity.instance.getNavigator().getCurrentPage().getView();
        // Robolectric's WebView loads no page, so the finish callback is invoked by hand on the
        // client the app installed.
        shadowOf(web).getWebViewClient().onPageFinished(web, pageUrl());
        assertFalse(shown(R.id.progress));
    }
}
