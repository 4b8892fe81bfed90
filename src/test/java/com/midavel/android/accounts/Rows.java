/*
 * Finds and works the rows of the account list by the login shown in each row's accountLogin text.
 * list() drains the looper and has the ListView shadow populate its child views, so rows exist to
 * inspect. Each helper looks the list up again, so it sees the current rows.
 */
package com.midavel.android.accounts;

import static com.midavel.android.AppDriver.idle;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

final class Rows {
    static ListView list() {
        idle();
        ListView l = (ListView) AppActivity.instance.findViewById(R.id.accountList);
        shadowOf(l).populateItems();
        return l;
    }

    static int count() {
        // Counts populated child views, not adapter items.
        return list().getChildCount();
    }

    static View row(String login) {
        for (int i = 0; i < count(); i++) {
            View r = list().getChildAt(i);
            if (login.equals(((TextView) r.findViewById(R.id.accountLogin)).getText().toString())) {
                return r;
            }
        }
        // Null when no row shows the login, in which case tap and remover fail.
        return null;
    }

    static void tap(String login) {
        View r = row(login);
        int i = list().indexOfChild(r);
        // Position and id are both the child index, which equals the adapter position only while
        // the list is not scrolled.
        list().performItemClick(r, i, i);
        idle();
    }

    static View remover(String login) {
        return row(login).findViewById(R.id.removeAccount);
    }

    static String text(int id) {
        return ((TextView) AppActivity.instance.findViewById(id)).getText().toString();
    }
}
