/*
 * Drives sign-in for the app. On start it re-authorizes the last used account, starts offline from
 * cached pages, or shows the login form or account list. Social sign-in begins with a click that
 * asks the auth server for client data. The token then comes back through onActivityResult from an
 * app, onNewIntent from a browser redirect, or run from AccountManager for Google, and each path
 * ends in requestProfilesFromNetwork. The chosen Google account and its last token live in static
 * fields of SocialNetworksAuthorization, which onActivityResult and run both read and write.
 */
package com.midavel.android.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountListFragment;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.CaptchaOtpDialogFragment;
import com.midavel.android.auth.ManualAuthorization;
import com.midavel.android.auth.NativeAuthForm;
import com.midavel.android.auth.SocialNetworksAuthorization;
import com.midavel.android.cache.Html5_ApplicationCache;
import com.midavel.android.context.SliderContext;
import com.midavel.android.dialogs.MessageBoxFragment;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.functional.Fn;
import com.midavel.android.plugin.RequestState;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AccountManagerCallback so the Google token future is delivered to run. Implements the
 * captcha/OTP callback so the dialog's positive click resubmits the manual form.
 */
public class AuthActivity extends AppActivity implements AccountManagerCallback<Bundle>,
													     CaptchaOtpDialogFragment.CaptchaOtpDialogCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only successful results are handled; a cancelled or failed result for any request code
		// is ignored without feedback.
		if (resultCode == RESULT_OK) {
			
			// Request codes come from integer resources, and the branch is chosen by matching
			// resultCode's request against each of them in turn.
			if (requestCode == getResources().getInteger(R.integer.facebook_request_code)) {
				
				String token = getTokenFromApp(intent);
				requestProfilesFromNetwork(SocialNetworksAuthorization.FACEBOOK, token);
				
			} else if (requestCode == getResources().getInteger(R.integer.vkontakte_request_code)) {
				
				String token = getTokenFromApp(intent);
				requestProfilesFromNetwork(SocialNetworksAuthorization.VKONTAKTE, token);
			
			} else if (requestCode == getResources().getInteger(R.integer.google_account_request_code)) {
				
				String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				AccountManager accountManager = AccountManager.get(this);
				// The previous Google token is invalidated first so the following getAuthToken
				// does not hand back the same cached token.
				accountManager.invalidateAuthToken("com.google", SocialNetworksAuthorization.googleToken);
				Account[] accountArray = accountManager.getAccountsByType("com.google");
				
				// Matches the picked name against the com.google accounts; if none matches,
				// googleAccount keeps whatever value it had before.
				for (Account account: accountArray) {
					
					if (account.name.equals(accountName)) {
						
						SocialNetworksAuthorization.googleAccount = account;
						break;
					}
				}
			
				getGoogleToken(accountManager, SocialNetworksAuthorization.googleScope);
				
			} else if (requestCode == getResources().getInteger(R.integer.google_auth_request_code)) {
				
				// This code returns after the user handled the intent started from run, so the
				// token is simply requested again for the same account.
				AccountManager accountManager = AccountManager.get(this);
				getGoogleToken(accountManager, SocialNetworksAuthorization.googleScope);
			}
		}
	}
	
	private void getGoogleToken(AccountManager accountManager, String scope) {
		
		// The token type is the scope prefixed with "oauth2:". The result goes to run, and with a
		// null handler that callback runs on the main thread.
		accountManager.getAuthToken(SocialNetworksAuthorization.googleAccount, "oauth2:" + scope, null, this, this, null);
	}
	
	@Override
	public void run(AccountManagerFuture<Bundle> future) {
		
		try {
			
			// getResult throws when the request is cancelled or fails, which lands in the catch
			// below.
			Bundle bundle = future.getResult();
			// When access still has to be granted, the bundle carries an intent rather than a
			// token, so the stored token is null until the retry under google_auth_request_code.
			Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
			String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			// Kept so the next account pick can invalidate it in onActivityResult.
			SocialNetworksAuthorization.googleToken = token;			
			
			if (intent != null) {
				
				startActivityForResult(intent, getResources().getInteger(R.integer.google_auth_request_code));
			
			} else {
				
				requestProfilesFromNetwork(SocialNetworksAuthorization.GOOGLE, token);
			}
			
		} catch (Exception e) {
			
			// Cancelled or refused: the Google sign-in ends with a message
			e.printStackTrace();
			// Hides the progress shown by requestClientIdFromNetwork.
			setProgressVisibility(View.GONE);
			MessageBoxFragment.show(Utils.getResourceString(R.string.accountDataMessageBoxTitle),
									Utils.getResourceString(R.string.oops_authorization_is_failed));
		}		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		
		// Browser redirects arrive here. The scheme of the redirect selects the network, and the
		// token is read from its query string.
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW)) {
			
			if (intent.getScheme().equalsIgnoreCase(getResources().getString(R.string.facebook_url_scheme))) {
				
				String token = getTokenFromBrowser(intent);
				requestProfilesFromNetwork(SocialNetworksAuthorization.FACEBOOK, token);
				
			} else if (intent.getScheme().equalsIgnoreCase(getResources().getString(R.string.vkontakte_url_scheme))) {
				
				String token = getTokenFromBrowser(intent);
				requestProfilesFromNetwork(SocialNetworksAuthorization.VKONTAKTE, token);

			} else if (intent.getScheme().equalsIgnoreCase(getResources().getString(R.string.google_url_scheme))) {
				
				String token = getTokenFromBrowser(intent);
				requestProfilesFromNetwork(SocialNetworksAuthorization.GOOGLE, token);
			}
		}
	}
	
	@Override
	public void showStartFragment() {
		
		// Auth status is cleared before the splash is shown, so the observers registered below
		// start from an unauthorized state.
		mPref.setAuthStatus(false);
		super.showStartFragment();
		
		registerAuthObserver(mSplashController);
		registerFirstStartObserver(mSplashController);
		mSplashController.show();
		
		// Null when no account has been used yet; then only the login form or account list is
		// shown.
		final UserAccount lastUsedAccount = AccountStorage.fromPreferences();
		
		if (lastUsedAccount != null) {
			
			mPref.setServer(lastUsedAccount.serverUrl);
			mSplashController.onStartAuth();
			// The stored login and password are sent to the server URL plus the checkout path,
			// reusing saved cookies.
			URL checkoutUrl = Utils.appendUrlPath(lastUsedAccount.serverUrl, Utils.getCheckoutUrlPath());
			
			// Offline start needs all of these: no network, and both the last menu page and the
			// last content page present in the HTML5 cache. In every other case a network
			// authorization is attempted.
			if (!isNetworkAvailable()
				&& lastUsedAccount.lastMenuPageUrl != null 
				&& Html5_ApplicationCache.isPageCached(lastUsedAccount.lastMenuPageUrl, this)
				&& lastUsedAccount.lastContentPageUrl != null
				&& Html5_ApplicationCache.isPageCached(lastUsedAccount.lastContentPageUrl, this)) {
					
				startInOfflineMode(lastUsedAccount.serverUrl);
				
			} else {
				
				Authorization.asyncRequest(checkoutUrl, 
										   lastUsedAccount.login, 
										   lastUsedAccount.password, 
										   Authorization.Cookie.USE, new Fn.VoidUnary<Authorization.Response>() {
					
						@Override
						public void apply(final Authorization.Response authResponse) {
							
							// On success the account stores the auth data and is persisted, and
							// the response is saved. The app is then started from the response
							// JSON, and the splash hides once site-map loading reports back.
							if (authResponse.responseStatus == RequestState.Success) {
								
								lastUsedAccount.storeAuthorization(authResponse);
								AccountStorage.addOrUpdate(lastUsedAccount);
								Authorization.saveData(lastUsedAccount, Utils.getCheckoutUrlPath(), authResponse);
								
								mAppStarter.execute(lastUsedAccount.serverUrl, authResponse.responseJson, new Fn.VoidUnary<SiteMap.Status>() {
									
									@Override
									public void apply(SiteMap.Status mapLoaded) {
							
										SliderContext.instance.mSplashController.hide();
									}
								});
								
								notifyAuthAllSuccess(authResponse.responseBody);
								
							} else {
								
								// On failure the observers are notified, a message built from the
								// response is shown, and the user returns to the form or the list.
								notifyAuthAllFail(authResponse.responseBody);
								
								final String messageBoxTitle = Utils.getResourceString(R.string.accountDataMessageBoxTitle);
								MessageBoxFragment.show(messageBoxTitle, 
														Utils.getAuthorizationResponseMessage(authResponse));
								
								showLoginFormOrAccountList();
							}
							
							// Runs after both branches, so the splash always finishes once the
							// response arrives.
							mSplashController.onFinishAuth(SliderContext.instance);
							mSplashController.hide();
						}
					});
			}
			
		} else {
			
			showLoginFormOrAccountList();
		}
	}
	
	private void startInOfflineMode(URL serverUrl) {
		
		try {
			
			// Rebuilds the app from the last saved server response. If that text is not valid
			// JSON, nothing is started, but the splash is still finished and hidden below.
			JSONObject json = new JSONObject(mPref.getLastResponse());
			mAppStarter.execute(serverUrl, json, new Fn.VoidUnary<SiteMap.Status>() {
				
				@Override
				public void apply(final SiteMap.Status mapLoaded) {
		
					SliderContext.instance.mSplashController.hide();
				}
			});
			
			// Reports a fake success status to the splash so the offline start looks like a
			// completed sign-in; real authorization is postponed.
			mSplashController.throwSuccessAuthCallback(this, Authorization.newFakeSuccessAuthorizationResponse().responseStatus.toString());
			postponeAuthorization();
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		mSplashController.onFinishAuth(this);
		mSplashController.hide();
	}
	
	private void showLoginFormOrAccountList() {
		
		// An empty storage means a first run, which shows the form for a first user. Otherwise the
		// account list takes the full screen, with the action bar hidden and the drawers locked.
		if (AccountStorage.isEmpty()) {
			
			mSplashController.hide();
			NativeAuthForm.addFirstUser();
			
		} else {
			
			mSplashController.hide();
			
			TopmostFragments.show(AccountListFragment.class);
			AccountListFragment.setStatusBarBackground();
			getSupportActionBar().hide();
			drawerController.lockDrawers();
		}
	}
	
	// ClickAction listener
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (id == R.id.addServer) {
			
			// Toggles the server field: shown when gone, hidden otherwise.
			if (NativeAuthForm.edTxtServer.getVisibility() == View.GONE) {
				
				NativeAuthForm.showServerField();
				
			} else {
				
				NativeAuthForm.hideServerField();
			}
			
		} else if (id == R.id.buttonSave) {
			
			// The false flags and null keys submit the form without captcha or OTP values.
			ManualAuthorization.checkDataBeforeExecutingRequest(false, false, null, null);
			
		} else if (id == R.id.facebook) {
			
			requestClientIdFromNetwork(SocialNetworksAuthorization.FACEBOOK);
			
		} else if (id == R.id.twitter) {
			
			// no action
			
		} else if (id == R.id.vkontakte) {
			
			requestClientIdFromNetwork(SocialNetworksAuthorization.VKONTAKTE);
			
		} else if (id == R.id.google) {
			
			requestClientIdFromNetwork(SocialNetworksAuthorization.GOOGLE);
			
		} else if (id == R.id.liveid) {
			
			// no action
		}
	}

	/**
	 * Same profile request as requestProfilesFromNetwork but with no platform, service or token
	 * parameters.
	 */
	public static void requestProfilesFromBitrixNetwork(final String socialNetwork) {

		final String url = "https://net.example/socservauth.php?gen_ap=1";
		new SocialNetworksAuthorization().execute(url, SocialNetworksAuthorization.REQUEST_PROFILES, socialNetwork);
	}
	
	// Requests the client data of the given social network from the auth server
	private void requestClientIdFromNetwork(final String socialNetwork) {
		
		// Progress stays visible until a later step hides it, for example the error path in run.
		setProgressVisibility(View.VISIBLE);
		
		// runOnUiThread runs the reset at once when called on the UI thread and posts it
		// otherwise.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				NativeAuthForm.resetAllInputFields();
			}
		});
		
		final String url = "https://net.example/socservauth.php?platform=android&service=" + socialNetwork;
		new SocialNetworksAuthorization().execute(url, SocialNetworksAuthorization.REQUEST_CLIENT, socialNetwork);
	}
	
	public static void requestProfilesFromNetwork(final String socialNetwork, final String token) {

		// The token is appended as given. For example, service "x" and token "abc" end the URL
		// with service=x&gen_ap=1&access_token=abc.
		final String url = "https://net.example/socservauth.php?platform=android&service=" + socialNetwork + "&gen_ap=1&access_token=" + token;
		new SocialNetworksAuthorization().execute(url, SocialNetworksAuthorization.REQUEST_PROFILES, socialNetwork);
	}
	
	private String getTokenFromBrowser(Intent intent) {
	
		return Uri.parse(intent.getDataString()).getQueryParameter("access_token");
	}
	
	private String getTokenFromApp(Intent intent) {
		
		return intent.getStringExtra("access_token");
	}

	@Override
	public void onDialogPositiveClick(Bundle dialogState) {
		
		try {
			
			// Resubmits the manual authorization from the values the dialog saved under these
			// bundle keys. A malformed server URL is only logged, and nothing is submitted.
			ManualAuthorization.submitAuthFormData(new URL(dialogState.getString("bundleValidServerUrl")), 
					 							   dialogState.getString("bundleOriginalServer"), 
					 							   dialogState.getString("bundleOriginalLogin"), 
					 							   dialogState.getString("bundleOriginalPassword"), 
					 							   dialogState.getString("bundleCaptchaKey"), 
					 							   dialogState.getString("bundleOtpKey"), 
					 							   dialogState.getBoolean("bundleEnabledCaptcha"), 
					 							   dialogState.getBoolean("bundleEnabledOtp"));
			
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		}
	}
}
