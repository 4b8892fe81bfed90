/*
 * Checks UrlRecognizer and TableSettings against a fixed server address set in Pref before each
 * test. init points UrlRecognizer at that Pref and clears its cache, because results are cached
 * and one from an earlier test would otherwise come back. The tests cover relative, absolute,
 * foreign, service, local and click-marked links. They also check how TableSettings reads a list's
 * address, flags, mark mode and button from flat or nested JSON parameters.
 */
package com.midavel.android.helpers;

import static org.junit.Assert.*;

import com.midavel.android.Pref;
import com.midavel.android.lists.TableSettings;
import java.net.URL;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinksAndListsTest {
    static final String S = "https://portal.example";
    Pref pref;

    @Before
    public void init() throws Exception {
        pref = new Pref(RuntimeEnvironment.getApplication());
        pref.setServer(new URL(S));
        UrlRecognizer.init(pref);
        UrlRecognizer.clearCache();
    }

    static UrlRecognizer u(String s) { return UrlRecognizer.get(s); }

    static TableSettings t(String j) throws Exception { return new TableSettings(new JSONObject(j)); }

    @Test
    public void linksAreRecognised() throws Exception {
        assertEquals(S + "/m/list.php", u("m/list.php").getFinalUrl());
        // /x comes back unchanged while /docs/index.php gets the server prefix, so a leading slash
        // alone does not decide whether the server is added.
        assertEquals("/x", u("/x").getFinalUrl());
        assertEquals(S + "/docs/index.php", u("/docs/index.php").getFinalUrl());
        assertTrue(u("m/list.php").isAppHost());
        UrlRecognizer o = u("https://other.example/a?b=1");
        assertEquals("https://other.example/a?b=1", o.getFinalUrl());
        assertFalse(o.isAppHost());
        for (String s : new String[] {"tel:123", "mailto:a@b.c", "skype:bob?call"}) {
            assertTrue(u(s).isServiceUrl());
            assertEquals(s, u(s).getFinalUrl());
        }
        assertTrue(u("file:///sdcard/a.png").isLocal());
        // The click marker after the hash is removed and the space is percent-encoded, so m/a
        // b.php resolves to S plus /m/a%20b.php.
        UrlRecognizer c = u("m/a b.php#__bx_android_click_detect__");
        assertTrue(c.isClick());
        assertEquals(S + "/m/a%20b.php", c.getFinalUrl());
        // On a service link the marker follows with no hash and is still removed, leaving tel:112.
        UrlRecognizer tel = u("tel:112__bx_android_click_detect__");
        assertTrue(tel.isClick());
        assertEquals("tel:112", tel.getFinalUrl());
        assertFalse(u("http//broken").isValid());
        // Results are cached by the raw string, so after the server changes the same object keeps
        // coming back until clearCache; after that the new server prefix is used.
        UrlRecognizer first = u("m/list.php");
        pref.setServer(new URL("https://new.example"));
        assertSame(first, u("m/list.php"));
        UrlRecognizer.clearCache();
        assertEquals("https://new.example/m/list.php", u("m/list.php").getFinalUrl());
    }

    @Test
    public void listSettingsFromFlatAndNestedParams() throws Exception {
        // With flat keys, url is chosen over source_url and TABLE_URL, and each flag reads its YES
        // or NO value; the lowercase no of cache gives false.
        TableSettings f = t("{url:'a.php',source_url:'b.php',TABLE_URL:'c.php',cache:'no',isroot:'YES',"
                + "alphabet_index:'YES',searchField:'NO'}");
        assertEquals(S + "/a.php", f.getUrl());
        assertFalse(f.isCache());
        assertTrue(f.isRoot());
        assertTrue(f.isUseAlphabet());
        assertFalse(f.isSearchFieldShowing());
        // Without url, source_url is chosen over TABLE_URL.
        assertEquals(S + "/b.php", t("{source_url:'b.php',TABLE_URL:'c.php'}").getUrl());
        // When TABLE_SETTINGS is nested, TABLE_URL still gives the address and the outer isroot is
        // used over the inner NO. Alphabet use reads false even though the nested block sets
        // alphabet_index, and the search field shows, since no searchField key is given.
        TableSettings n = t("{TABLE_URL:'c.php',isroot:'YES',TABLE_SETTINGS:{url:'a.php',"
                + "alphabet_index:'YES',use_sections:'YES',isroot:'NO'}}");
        assertEquals(S + "/c.php", n.getUrl());
        assertTrue(n.isRoot());
        assertTrue(n.isSearchFieldShowing());
        assertFalse(n.isUseAlphabet());
        // isroot alone, with no address key, does not make the list a root.
        assertFalse(t("{isroot:'YES'}").isRoot());
    }

    @Test
    public void markModeAndButtons() throws Exception {
        TableSettings m = t("{url:'a.php',markmode:'YES',multiple:'YES',okname:'OK',callback:'cb',selected:{'1':1}}");
        assertTrue(m.isMarkMode() && m.isMultiple());
        // In multiple mark mode, okname together with callback yields a right_text button whose
        // JSON keys come in exactly this order.
        assertEquals("{\"type\":\"right_text\",\"name\":\"OK\",\"callback\":\"cb\"}", m.getButton().toString());
        assertTrue(m.getSelectedIn().has("1"));
        // Without okname, multiple mark mode has no button.
        assertNull(t("{url:'a.php',markmode:'YES',multiple:'YES',callback:'cb'}").getButton());
        // In single mark mode a button exists even without okname; it carries the callback, which
        // getJsCallBack returns too.
        TableSettings s = t("{url:'a.php',markmode:'YES',multiple:'NO',callback:'cb'}");
        assertFalse(s.isMultiple());
        assertEquals("cb", s.getButton().getString("callback"));
        assertEquals("cb", s.getJsCallBack());
        // A button given as a JSON string is parsed, and with no callback set getJsCallBack gives
        // the empty string.
        TableSettings b = t("{url:'a.php',button:'{\"name\":\"Add\"}'}");
        assertEquals("Add", b.getButton().getString("name"));
        assertEquals("", b.getJsCallBack());
    }
}
