package in.ubee.api.ads.interstitial;

import in.ubee.api.models.DisplayAd;
import in.ubee.models.exceptions.InvalidMappingException;

import org.json.JSONObject;

/**
 * A full screen display ad. Set it with InterstitialManager.setInterstitialAd and show it with
 * AdActivity.startActivityToShowInterstitialAd.
 */
public class InterstitialAd extends DisplayAd {

    private static final long serialVersionUID = 1L;

    private final int screenOrientation;

    public InterstitialAd(JSONObject json) throws InvalidMappingException {
        super(json);
        screenOrientation = json.optInt("orientation");
    }

    /**
     * @return 2 for landscape; any other value means portrait (as Configuration.ORIENTATION_*)
     */
    public int getScreenOrientation() {
        return screenOrientation;
    }
}
