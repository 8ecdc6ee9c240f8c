/* Stand-in for the ad service's com.google.ads.Ad: only the type that CustomActivity's callbacks take. */
package com.google.ads;

public interface Ad {
}
