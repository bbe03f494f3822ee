package com.evmefen.etarab.social;

/**
 * Usage: All types of social resources<br>
 * 
 */
public enum SocialType {

    /**
     * All the facebook resources provider
     */
    FACEBOOK,

    /**
     * All the Twitter resources provider
     */
    TWITTER

}
