// Stand-in for the ad SDK (an ad service is not rebuilt): the end of a multi-ad request.
package multiad;

import adsdk.AdRequestError;

public interface MultiAdRequestCallback {
    void onCompleted();

    void onFailed(AdRequestError error);
}
