/*
 * Shows the stored accounts in a list with an action bar whose background comes from the app
 * config. An add button opens a form for a new user, and a mode button toggles edit mode, in which
 * tapping a row edits that account. Outside edit mode, tapping the current, authorized account
 * closes the list. Tapping any other account first authenticates against that account's server,
 * then saves the result and restarts the app. State is shared through static fields (the hosting
 * activity, the empty-list label and the Back-key interceptor), so the static helpers can act
 * without a fragment reference.
 */
package com.midavel.android.accounts;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.NoViewSaveFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.utils.AndroidCompatibility;
import com.google.inject.Singleton;

import java.net.URL;

/**
 * Its view is inflated fresh on each creation. The adapter is rebuilt from AccountStorage whenever
 * the storage observer fires.
 */
@Singleton
public class AccountListFragment extends NoViewSaveFragment {

  /**
   * Static so showOrNotDummy can reach the label from outside; it stays null until onViewCreated
   * has run.
   */
  static TextView txtDummy;
  /**
   * Captured once, when the class is initialized, so AppActivity.instance must already be set by
   * then.
   */
  static final AppActivity activity = AppActivity.instance;
  /**
   * When true, list taps open the edit form instead of switching accounts; toggleEditMode is the
   * only code that changes it.
   */
  boolean isEditButtonChecked;

  // swallows the Back key release
  static AppActivity.KeyInterceptor disableButtonHandler = new AppActivity.KeyInterceptor() {
    @Override
    public boolean interceptKey(int keyCode, KeyEvent event) {
      // Only the release of Back is matched; the press and every other key return false and pass
      // through.
      if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
        return true;
      }
      return false;
    }
  };


  /**
   * Registers the same interceptor instance that the switch flow in onViewCreated later
   * unregisters, so both refer to one handler.
   */
  public static void registerKeyInterceptorAfterRemoveAccount(){
    activity.registerKeyEventInterceptor(disableButtonHandler);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.account_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    final RelativeLayout actionBar = (RelativeLayout) view.findViewById(R.id.actionbar);
    final ListView list = (ListView) view.findViewById(R.id.accountList);
    final ImageView addButton = (ImageView) view.findViewById(R.id.addButton);
    final ImageView workModeButton = (ImageView) view.findViewById(R.id.workModeButton);
    final TextView workModeTextView = (TextView) view.findViewById(R.id.workModeTextView);

    AppConfig.ControllerSettings.ToolbarBackground backgroundBar = activity.getAppConfig().controllerSettings.toolbarBackground;
    final Drawable actionBarBgDrawable = AppConfig.createBackgroundConsideringLargeScreens(activity.getResources(), backgroundBar.color, backgroundBar.image, backgroundBar.imageLarge);
    // The computed drawable is applied on the UI thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AndroidCompatibility.setViewBackground(actionBar, actionBarBgDrawable);
      }
    });
    // Stored before showOrNotDummy runs below, since that method does nothing while the field is
    // null.
    txtDummy = (TextView) view.findViewById(R.id.txtDummy);

    // Rows follow the storage order, where addOrUpdate puts the newest or last-updated account
    // first.
    final AccountAdapter adapter = new AccountAdapter();
    for (UserAccount account : AccountStorage.getAccounts()) {
      adapter.add(account);
    }
    list.setAdapter(adapter);

    showOrNotDummy();

    workModeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // toggleEditMode flips edit mode on every tap. This button acts only when the flip turns edit
        // mode on, and then hides itself and the add button.
        if (toggleEditMode()) {
            addButton.setVisibility(View.INVISIBLE);
            workModeButton.setVisibility(View.GONE);
            workModeTextView.setVisibility(View.VISIBLE);
            adapter.setShowEditControls(isEditButtonChecked);
        }
      }
    });
    // Leaves edit mode only when the flip turns it off, restoring both buttons and hiding the edit
    // controls.
    workModeTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (! toggleEditMode()) {
          addButton.setVisibility(View.VISIBLE);
          workModeButton.setVisibility(View.VISIBLE);
          workModeTextView.setVisibility(View.GONE);
          adapter.setShowEditControls(isEditButtonChecked);
        }
      }
    });
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        NativeAuthForm.addNewUser();
      }
    });

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        final UserAccount account = (UserAccount) adapter.getItem(position);
        if (isEditButtonChecked) {
          NativeAuthForm.editUser(account);
        } else {
          // Tapping the account already in preferences while authorized just closes the list, with
          // no network request.
          if (account.equals(AccountStorage.fromPreferences()) && activity.mPref.getAuthStatus()) {
            activity.unregisterKeyEventInterceptor(disableButtonHandler);
            TopmostFragments.hide(AccountListFragment.class);
            activity.getSupportActionBar().show();
            activity.drawerController.unlockDrawers();
          } else {
            // Back is swallowed from here until the request finishes; both outcome branches below
            // unregister it on the UI thread.
            activity.registerKeyEventInterceptor(disableButtonHandler);
            activity.setProgressVisibility(View.VISIBLE);
            final String checkoutUrlPath = Utils.getCheckoutUrlPath();
            final URL checkoutUrl = Utils.appendUrlPath(account.serverUrl, checkoutUrlPath);
            // The response arrives in this callback, so UI changes inside it go through
            // runOnUiThread.
            Authorization.asyncRequest(checkoutUrl, account.login, account.password, Authorization.Cookie.IGNORE, new Fn.VoidUnary<Authorization.Response>() {
              @Override
              public void apply(final Authorization.Response authResponse) {
                if (authResponse.responseStatus == RequestState.Success) {
                  activity.setProgressVisibility(View.GONE);
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // Saved before the restart, so the relaunched app starts as the chosen
                      // account.
                      Authorization.saveData(account, checkoutUrlPath, authResponse);
                      activity.unregisterKeyEventInterceptor(disableButtonHandler);
                      Utils.restartTheApp(activity);
                    }
                  });
                } else{
                  activity.setProgressVisibility(View.GONE);
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      activity.unregisterKeyEventInterceptor(disableButtonHandler);
                    }
                  });
                  // Shown with an empty title; the text comes from the failed response.
                  MessageBoxFragment.show("", Utils.getAuthorizationResponseMessage(authResponse));
                }
              }
            });
          }
        }
      }
    });
    // Replaces any observer set earlier, so only the latest view's adapter is refreshed. The
    // empty-list label is not updated here.
    AccountStorage.setDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Clearing first keeps removed accounts from lingering and re-added ones from
            // appearing twice.
            adapter.clear();
            for (UserAccount account : AccountStorage.getAccounts()) {
              adapter.add(account);
            }
          }
        });
      }
    });
  }

  /**
   * Paints the app's top-level view group with a fixed color.
   */
  public static void setStatusBarBackground() {
    final Drawable colorDrawable = new ColorDrawable(Color.parseColor("#556574"));
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AndroidCompatibility.setViewBackground(Utils.getAppTopMostViewGroup(), colorDrawable);
      }
    });
  }


  /**
   * Safe to call before any view exists; emptiness is checked when the posted task runs, not when
   * it is queued.
   */
  public static void showOrNotDummy() {
    if (txtDummy != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          txtDummy.setVisibility(AccountStorage.isEmpty() ? View.VISIBLE : View.GONE);
        }
      });
    }
  }

  // toggles edit mode and returns the new state
  private boolean toggleEditMode() {
    // From false it sets true and returns true; from true it sets false and returns false.
    if (isEditButtonChecked) {
      isEditButtonChecked = false;
    } else {
      isEditButtonChecked = true;
      return true;
    }
    return false;
  }
}
