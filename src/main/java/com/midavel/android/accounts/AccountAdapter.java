/*
 * Adapter listing saved accounts with their server and login; setShowEditControls redraws every
 * row to show or hide its remove control. A remove click deletes the account from AccountStorage
 * and calls AccountListFragment.showOrNotDummy. When the removed account was the current one, it
 * also has the fragment register its key interceptor.
 */
package com.midavel.android.accounts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;

/**
 * A row per account. In edit mode each row shows a control that removes its account.
 */
public class AccountAdapter extends ArrayAdapter<UserAccount> {
    private boolean showEditControls = false;

    public AccountAdapter() {
        super(AppActivity.instance, R.layout.account_list_item);
    }

    public void setShowEditControls(boolean showEditControls) {
        this.showEditControls = showEditControls;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so each bind sets every field and the click listener again, as
        // below.
        View row = convertView != null ? convertView
                : AppActivity.instance.getLayoutInflater().inflate(R.layout.account_list_item, parent, false);
        final UserAccount account = getItem(position);
        ((TextView) row.findViewById(R.id.accountServer)).setText(String.valueOf(account.serverUrl));
        ((TextView) row.findViewById(R.id.accountLogin)).setText(account.login);

        View removeControl = row.findViewById(R.id.removeAccount);
        removeControl.setVisibility(showEditControls ? View.VISIBLE : View.GONE);
        removeControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before removal, by server and login, as UserAccount.equals compares
                // them.
                boolean isCurrentAccount = account.equals(AccountStorage.fromPreferences());
                AccountStorage.remove(account);
                AccountListFragment.showOrNotDummy();
                if (isCurrentAccount) {
                    AccountListFragment.registerKeyInterceptorAfterRemoveAccount();
                }
            }
        });
        return row;
    }
}
