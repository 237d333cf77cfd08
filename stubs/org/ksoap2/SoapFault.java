// Stand-in for ksoap2's SoapFault: a fault in the reply body, thrown by getResponse(). As in ksoap2 it
// is an IOException (AppSearch lets it pass through "throws IOException").
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}

	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
	}
}
