// Stand-in for the Google ads banner size.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
