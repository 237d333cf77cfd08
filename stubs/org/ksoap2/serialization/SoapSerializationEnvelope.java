// Stand-in for ksoap2's SoapSerializationEnvelope: dotNet flag and getResponse().
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first property of bodyIn (the ...Result): a String, or a SoapObject for a complex result. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
		SoapObject so = (SoapObject) bodyIn;
		return so == null || so.getPropertyCount() == 0 ? null : so.getProperty(0);
	}
}
