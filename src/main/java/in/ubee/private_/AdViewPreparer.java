package in.ubee.private_;

import in.ubee.api.UbeeOptions;
import in.ubee.api.ads.AdView;
import in.ubee.api.exception.AdvertisementRequestException;

/**
 * Checks that an AdView can send a request.
 */
public class AdViewPreparer {

    private AdViewPreparer() {
    }

    /**
     * @throws AdvertisementRequestException when the view has no ad type or no ads key is set
     */
    public static void prepare(AdView adView) throws AdvertisementRequestException {
        if (adView.getType() == null) {
            throw new AdvertisementRequestException("AdView has no AdType. Set it with setType or the ubAdType attribute");
        }
        if (SdkHelper.isEmpty(UbeeOptions.getInstance(adView.getContext()).getAdsKey())) {
            throw new AdvertisementRequestException("No ads key. Set it with UbeeOptions.setAdsKey");
        }
    }
}
