// Stand-in for the ad service's request (the ad library is not served here): it carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code the stand-in reports: there is no ad to fill the request with. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
