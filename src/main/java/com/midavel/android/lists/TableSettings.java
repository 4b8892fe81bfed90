/*
 * Turns a JSON parameter object into list display options. When a nested TABLE_SETTINGS object is
 * present, top-level url or TABLE_URL, isroot, table_id and footer are copied into it in place and
 * it becomes the source. Otherwise the parameters are read directly. The URL is resolved through
 * UrlRecognizer, so UrlRecognizer.init must already have run. Every other option is parsed only
 * when a URL was found, and a JSON error stops parsing, leaving the remaining fields at their
 * defaults.
 */
package com.midavel.android.lists;

import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;

import org.json.JSONObject;

public class TableSettings {

	private boolean mCache = true;
	private String mId = "";
	private boolean mMultiple = false;
	private boolean mMarkmode = false;
	private boolean mUseAlphabet = false;
	private boolean mReturn_full_mode = true;
	private boolean mShowTitle = false;
	private boolean mOutSection = true;
	private boolean mIsRoot = false;
	private boolean mUseTagsInSearch = true;
	private boolean isSearchFieldShowing = false;

	private String mJs_callback = "";
	private String mTableFooter = "";

	private String mTableHeader = "";
	private String mTableTitle  = "";
	private String mTableType   = "";
	private JSONObject mSelectedIn = new JSONObject();
	private String mUrl = "";
	/**
	 * Stays null unless table_data is given.
	 */
	private String mTableData = null;
	
	private boolean mUseSections = false;
	
	/**
	 * Null unless mark mode or a button key produces one.
	 */
	private JSONObject mButton = null;
	
	public TableSettings(JSONObject params) {
		if(params != null)
		{
			JSONObject tset = null;
			if (params.has("TABLE_SETTINGS")) {
				try {
					tset = params.getJSONObject("TABLE_SETTINGS");
					if( params.has("url")){
						tset.put("url", params.getString("url"));
					} else if (params.has("TABLE_URL")){
						tset.put("url", params.getString("TABLE_URL"));
					}
					if(params.has("isroot")){
						tset.put("isroot", params.getString("isroot"));
					}
					if(params.has("table_id")){
						tset.put("table_id", params.getString("table_id"));
					}
					if(params.has("footer")){
						tset.put("footer", params.getString("footer"));
					}
				} catch (Exception e) {

					// If TABLE_SETTINGS is not an object, tset stays null and every default is
					// kept; if a later put fails, the nested object is still used.
					e.printStackTrace();
				}
			}
			else {
				tset = params;
			}
			if(tset != null){
				try {
				if (tset.has("url")) {
					this.mUrl = tset.getString("url");
				}
				else if (tset.has("source_url"))  {
					this.mUrl = tset.getString("source_url");
				}
				else {
					// With none of the three keys present, getString throws, the error is caught
					// and mUrl stays empty, so all other options keep their defaults.
					this.mUrl = tset.getString("TABLE_URL");
				}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Read from the outer params, not tset, so with nested settings table_data must
				// sit at the top level.
				this.mTableData = params.optString("table_data", null);

				// An empty URL skips the whole block below: cache stays on, search tags stay on
				// and the search field stays hidden.
				if (this.mUrl.length() > 0) {
					try {
						UrlRecognizer urlRec = UrlRecognizer.get(this.mUrl);
						this.mUrl = urlRec.getFinalUrl();
						// Caching is off only when "cache" equals NO, ignoring case.
						this.mCache = !(tset.has("cache")  && tset.getString("cache").equalsIgnoreCase("NO"));

						if (tset.has("useTagsInSearch") && tset.getString("useTagsInSearch").equalsIgnoreCase("NO")){
							this.mUseTagsInSearch = false;
						}

						this.mIsRoot = tset.has("isroot") && tset.getString("isroot").equalsIgnoreCase("YES");
						this.mUseAlphabet = tset.has("alphabet_index") && tset.getString("alphabet_index").equalsIgnoreCase("YES");
						this.mUseSections = tset.has("use_sections") && tset.getString("use_sections").equalsIgnoreCase("YES");
						this.mTableTitle = tset.optString("name");
						this.mTableFooter = tset.optString("footer");
						// An absent searchField is passed to parseJsonBoolean as "YES".
						isSearchFieldShowing = Utils.parseJsonBoolean(tset.optString("searchField", "YES"));


						//alphabet index is not used together with sections
						if (this.mUseSections){
							this.mUseAlphabet = false;
						}

						// This check is case-sensitive, so "no" leaves outsection on.
						if (tset.has("outsection") && tset.getString("outsection").equals("NO")) this.mOutSection = false;

						if (tset.has("type")) this.mTableType = tset.getString("type");
						if (tset.has("table_id")) this.mId = tset.getString("table_id");

						if (tset.has("markmode") && tset.getString("markmode").equalsIgnoreCase("YES")) {
							this.mMarkmode = true;

							if (tset.has("selected")) this.mSelectedIn = tset.getJSONObject("selected");

							// Case-sensitive: "yes" falls through to the NO test below.
							if (tset.has("multiple") && tset.getString("multiple").equals("YES")) {
								this.mMultiple = true;

								// A multi-select confirm button is built only when both okname and
								// callback exist.
								if (tset.has("okname") && tset.has("callback")) {
									this.mButton = new JSONObject();
									this.mButton.put("type", "right_text");
									this.mButton.put("name", tset.getString("okname"));
									this.mButton.put("callback", tset.getString("callback"));
									this.mJs_callback = tset.getString("callback");
								}
							}
							else if (tset.getString("multiple").equals("NO")) {
								this.mMultiple = false;

								if (tset.has("callback")) {
									this.mJs_callback = tset.getString("callback");
									// In single-select mode, the button object carries only the
									// callback, with no type or name.
									this.mButton = new JSONObject();
									this.mButton.put("callback", tset.getString("callback"));
									this.mJs_callback = tset.optString("callback");
								}
							}
						}
						else if (tset.has("button")) {
							// The button value must be a JSON string. If it is not valid JSON, the
							// error is caught and mButton stays null, and optString leaves the
							// callback empty when absent.
							this.mButton = new JSONObject(tset.getString("button"));
							this.mJs_callback = tset.optString("callback");
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

	}

	public boolean isRoot() {
		return mIsRoot;
	}

	public boolean isUseSections() {
		return mUseSections;
	}

	/**
	 * Setting sections here does not turn the alphabet index off the way the constructor does.
	 */
	public void setUseSections(boolean value) {
		this.mUseSections = value;
	}

	public boolean isUseAlphabet() {
		return mUseAlphabet;
	}

	public void setUseAlphabet(boolean value) {
		this.mUseAlphabet = value;
	}

	public String getTableType() {
		return mTableType;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTableData() {
		return mTableData;
	}

	public boolean isCache() {
		return mCache;
	}

	public boolean getOutSection() {
		return mOutSection;
	}

	public JSONObject getSelectedIn() {
		return mSelectedIn;
	}

	/**
	 * Returns the same field as isUseSections.
	 */
	public boolean getUseSections() {
		return mUseSections;
	}

	public boolean useTagsInSearch() {
		return mUseTagsInSearch;
	}

	public void setUseTagsInSearch(boolean mUseTagsInSearch) {
		this.mUseTagsInSearch = mUseTagsInSearch;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public boolean isMultiple() {
		return mMultiple;
	}

	public String getJsCallBack(){
		return mJs_callback;
	}

	public JSONObject getButton() {
		return mButton;
	}

	public boolean isMarkMode() {
		return mMarkmode;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTableTitle;
	}

	public String getmTableFooter(){
		return mTableFooter;
	}

	public boolean isSearchFieldShowing() {
		return isSearchFieldShowing;
	}
}
