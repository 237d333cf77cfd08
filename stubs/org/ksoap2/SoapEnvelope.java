// Stand-in for ksoap2's SoapEnvelope: only what the app calls (VER11, bodyIn, bodyOut).
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
