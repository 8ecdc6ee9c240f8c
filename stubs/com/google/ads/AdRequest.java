/* Stand-in for the ad service's com.google.ads.AdRequest: an empty request; no ad is ever fetched. */
package com.google.ads;

public class AdRequest {
    public enum ErrorCode {
        NO_FILL
    }
}
