// Stand-in for the Google ads request: carries nothing.
package com.google.ads;

public class AdRequest {
}
