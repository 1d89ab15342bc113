/*
 * Describes the targeting sent with an ad request: user profile, categories, keywords, free-text
 * query, request agent and locale. Setters return this so calls chain. parseToJSON writes only
 * non-empty fields, and parseFromJSON reads the same keys back. The deprecated helpers persist one
 * request as a JSON string in a private preferences file, and defaultRequest rebuilds a request
 * from it. equals and hashCode compare every field except the request agent.
 */
package in.ubee.api.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import in.ubee.api.SdkConfig;
import in.ubee.api.profile.UserProfile;
import in.ubee.models.Category;
import in.ubee.models.exceptions.InvalidMappingException;
import in.ubee.models.util.Jsonable;
import in.ubee.models.util.JsonUtils;
import in.ubee.private_.LocaleUtils;
import in.ubee.private_.LogTags;
import in.ubee.private_.Prefs;
import in.ubee.private_.SdkHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequest implements Jsonable{

	/*
	 * Logging
	 */
	private static final String TAG = LogTags.forClass(AdRequest.class);
	
	/*
	 * Serialization id
	 */
	private static final long serialVersionUID = 6305817313828502790L;
	
	/*
	 * Attributes
	 */
	private UserProfile mUserProfile;
	private List<Category> mCategories;
	/**
	 * When created here it is a HashSet, so duplicate keywords collapse and their order in the
	 * JSON array is not fixed.
	 */
	private Set<String> mKeywords;
	/**
	 * Serialized as "req_agent" but left out of equals and hashCode.
	 */
	private String mRequestAgent;
	private String mQuery;
	private Locale mLocale;
	
	@Override
	public JSONObject parseToJSON() {
		JSONObject ret = new JSONObject();
		
		// A mapping failure is swallowed, so the result may be partial: only the keys put before
		// the failing one are present.
		try{
			//Create jObject
			if (mUserProfile != null) {
				ret.put("user_profile", mUserProfile.parseToJSON());
			}
			if (!SdkHelper.isEmpty(mKeywords)) {
				ret.put("keywords", JsonUtils.toJsonArray(mKeywords));
			}
			if (!SdkHelper.isEmpty(mQuery)) {
				ret.put("query", mQuery);
			}
			if (!SdkHelper.isEmpty(mRequestAgent)) {
				ret.put("req_agent", mRequestAgent);
			}
			if (!SdkHelper.isEmpty(mCategories)) {
				ret.put("categories", Category.parseListToJSONArray(mCategories));
			}
			// The locale is only sent alongside some targeting. With a locale and just a user
			// profile, no "locale" key is written; add keyword "shoes" and it is.
			if (mLocale != null && (!SdkHelper.isEmpty(mCategories) || !SdkHelper.isEmpty(mKeywords) || !SdkHelper.isEmpty(mQuery))) {
				ret.put("locale", LocaleUtils.localeToString(mLocale));
			}
		} catch (InvalidMappingException | JSONException e) {
			if (SdkConfig.debugLogging) {
				// Outside debug logging a failed mapping is silent, and the caller just gets the
				// partial object.
				Log.w("Advertisement", "AdRequest JSONMapping has failed", new InvalidMappingException("Invalid JSONMapping for AdRequest", e));
			}
		}
		
		return ret;
	}
	
	@Override
	public void parseFromJSON(JSONObject jObject) throws InvalidMappingException {
		try {
			
			// Keys that are absent leave the current field values untouched, so parsing into a
			// populated request merges rather than replaces.
			if (jObject.has("user_profile")) {
				mUserProfile = new UserProfile();
				mUserProfile.parseFromJSON(jObject.getJSONObject("user_profile"));
			}
			if (jObject.has("keywords")) {
				mKeywords = new HashSet<String>();
				JsonUtils.fillSet(jObject.getJSONArray("keywords"), mKeywords);
			}
			if (jObject.has("query")) {
				mQuery = jObject.getString("query");
			}
			if (jObject.has("req_agent")) {
				mRequestAgent = jObject.getString("req_agent");
			}
			if (jObject.has("categories")) {
				mCategories = new ArrayList<Category>();
				// The empty list created above is immediately replaced by the parsed list.
				mCategories = Category.parseListFromJSONArray(jObject.getJSONArray("categories"));
			}
			if (jObject.has("locale")) {
				try {
					mLocale = LocaleUtils.parseLocale(jObject.getString("locale"));
				} catch (JSONException e) {
					// A bad locale value gets its own message; other JSON errors fall through to
					// the outer catch, which keeps the original stack trace but not the cause.
					throw new InvalidMappingException(
							"Invalid locale parsing");
				}
			}
		} catch (JSONException e) {
			InvalidMappingException exception = new InvalidMappingException("Invalid JSONMapping for AdRequest");
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}
	
	@Deprecated
	public void saveAsDefaultRequest(Context context) {
		JSONObject json = parseToJSON();
		
		//Save in shared prefs
		SharedPreferences.Editor editor = getPrefs(context).edit();
		// Stored under "ad_request" as the same JSON text that toString returns.
		editor.putString("ad_request", json.toString());
		Prefs.apply(editor);
	}
	
	@Deprecated
	private void loadDefaultRequest(Context context) {
		SharedPreferences prefs = getPrefs(context);
		
		//Load variables
		if (prefs.contains("ad_request")) {
			try {
				// If the stored text is not valid JSON or fails to map, the error is only logged
				// in debug mode; fields parsed before the failure stay set.
				String sJson = prefs.getString("ad_request", "");
				
				JSONObject json = new JSONObject(sJson);
				parseFromJSON(json);
				
			} catch (InvalidMappingException | JSONException e) {
				if (SdkConfig.debugLogging) {
					Log.w(TAG, e);
				}
			}
		}
	}
	
	/**
	 * The editor is not committed here directly; it is passed to Prefs.apply.
	 */
	@SuppressLint("CommitPrefEdits")
	@Deprecated
	public static void clearDefaultRequest(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.remove("ad_request");
		Prefs.apply(editor);
	}

	private static SharedPreferences getPrefs(Context context) {
		// Saving, loading and clearing all share this one private preferences file.
		return context.getSharedPreferences("in.ubee.api.ad_request", Context.MODE_PRIVATE);
	}
	
	@Deprecated
	public static AdRequest defaultRequest(Context context) {
		// Never returns null; with nothing stored, the result is an empty request.
		AdRequest defaultAdRequest = new AdRequest();
		defaultAdRequest.loadDefaultRequest(context);
		return defaultAdRequest;
	}
	
	public UserProfile getUserProfile() {
		return mUserProfile;
	}

	public AdRequest setUserProfile(UserProfile userProfile) {
		mUserProfile = userProfile;
		return this;
	}
	public List<Category> getCategories() {
		return mCategories;
	}

	public AdRequest setCategories(List<Category> categories) {
		// The caller's list is kept by reference, so later addCategory calls add to that same
		// list.
		this.mCategories = categories;
		return this;
	}

	public AdRequest addCategory(Category category) {
		if (mCategories == null) {
			mCategories = new ArrayList<Category>();
		}
		mCategories.add(category);
		
		return this;
	}

	public Locale getLocale() {
		return mLocale;
	}
	
	/**
	 * Allows to specify a specific locale for this request.
	 * 
	 * @param locale
	 */
	public AdRequest setLocale(Locale locale) {
		mLocale = locale;
		return this;
	}

	public AdRequest addKeyword(String keyword){
		// Null or empty keywords are silently ignored.
		if (!TextUtils.isEmpty(keyword)) {
			if (mKeywords == null) {
				mKeywords = new HashSet<String>();
			}
			mKeywords.add(keyword);
		}
		
		return this;
	}

	public Set<String> getKeywords() {
		return mKeywords;
	}

	public AdRequest setKeywords(Set<String> keywords) {
		// Kept by reference; if a Set that does not deduplicate is passed, addKeyword inherits its
		// behaviour.
		this.mKeywords = keywords;
		return this;
	}
	public String getRequestAgent() {
		return mRequestAgent;
	}
	public AdRequest setRequestAgent(String reqAgent) {
		this.mRequestAgent = reqAgent;
		return this;
	}
	
	public String getQuery() {
		return mQuery;
	}
	
	public AdRequest setQuery(String query) {
		mQuery = query;
		return this;
	}
	
	@Override
	public int hashCode() {
		// Same fields as equals, so the request agent is excluded here too to keep the two
		// consistent.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mCategories == null) ? 0 : mCategories.hashCode());
		result = prime * result
				+ ((mKeywords == null) ? 0 : mKeywords.hashCode());
		result = prime * result + ((mQuery == null) ? 0 : mQuery.hashCode());
		result = prime * result + ((mLocale == null) ? 0 : mLocale.hashCode());
		result = prime
				* result
				+ ((mUserProfile == null) ? 0 : mUserProfile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof suffices for the type check because the class is final.
		if (!(obj instanceof AdRequest))
			return false;
		AdRequest other = (AdRequest) obj;
		if (mCategories == null) {
			if (other.mCategories != null)
				return false;
		} else if (!mCategories.equals(other.mCategories))
			return false;
		if (mKeywords == null) {
			if (other.mKeywords != null)
				return false;
		} else if (!mKeywords.equals(other.mKeywords))
			return false;
		if (mQuery == null) {
			if (other.mQuery != null)
				return false;
		} else if (!mQuery.equals(other.mQuery))
			return false;
		if (mLocale == null) {
			if (other.mLocale != null)
				return false;
		} else if (!mLocale.equals(other.mLocale))
			return false;
		if (mUserProfile == null) {
			if (other.mUserProfile != null)
				return false;
		} else if (!mUserProfile.equals(other.mUserProfile))
			return false;
		return true;
	}

	@Override
	public String toString() {
		//Use JSON representation
		return parseToJSON().toString();
	}
}
