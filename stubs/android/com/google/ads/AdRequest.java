// Stand-in for the AdMob ad service: a request carries nothing, no ad is fetched.
package com.google.ads;

/**
 * An ad request, handed to {@link AdView#loadAd(AdRequest)}.
 */
public class AdRequest {
}
