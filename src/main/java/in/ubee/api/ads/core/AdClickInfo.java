package in.ubee.api.ads.core;

import android.support.annotation.Nullable;

import in.ubee.api.models.AdResponse;
import in.ubee.private_.SdkHelper;
import in.ubee.private_.UrlUtils;

import java.io.Serializable;

/**
 * Util class that resolves the URL for ads that have this feature enabled.
 */
public final class AdClickInfo implements Serializable {

    private final String url;
    private final String key;

    private AdClickInfo(final String url, final String key) {
        this.url = url;
        this.key = key;
    }

    /**
     * Checks whether the URL is an ad click URL carrying a key parameter,
     * and uses it to get the referenced URL from the AdResponse object.
     *
     * If the URL doesn't contain a key parameter, it will be used as it is.
     *
     * @param url The url to be verified
     *
     * @return      The URL specified by the ad (if exists) or the URL given as
     *              parameter (if the ad doesn't have this kind of URL).
     */
    public static AdClickInfo resolve(final AdResponse ad, final String url) {
        // URLs without the click marker or without a key parameter pass through unchanged, with a
        // null key.
        String key = extractKey(url);
        if(key == null) {
            return new AdClickInfo(url, null);
        }
        return createFromAd(ad, key);
    }

    /**
     * Retrieves the real url passed by the ad (by the key
     * provided as argument).
     *
     * @param key The key that identifies the real url provided
     *            by the ad.
     *
     * @return       The URL with the given key, if exists. Otherwise
     *               the default ad URL.
     */
    public static AdClickInfo createFromAd(final AdResponse ad, final String key) {
        // ad must be non-null. An unknown key falls back to the ad's default URL and default key.
        if (ad.getUrl(key) != null) {
            return new AdClickInfo(ad.getUrl(key), ad.getKey(key));
        }
        return new AdClickInfo(ad.getDefaultUrl(), ad.getDefaultKey());
    }

    /**
     * @return The URL associated to this AdClickInfo object
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return The key associated to this AdClickInfo object
     */
    public String getKey() {
        return key;
    }

    @Nullable
    private static String extractKey(final String url) {
    	try{
	        // Matching is a substring test, so the marker may appear anywhere in the URL. Any
	        // parsing exception is treated as "no key".
	        if (SdkHelper.isEmpty(url) || !url.contains("sdk://ads.example/clicks")) {
	            return null;
	        }
	        return UrlUtils.parseParams(url).get("key");
    
    	} catch (Exception e) {
    		return null;
    	}
    }

}
