package edu.berkeley.icsi.netalyzr.tests.upnp;

/**
 * An Internet Gateway Device found through SSDP: its address and, when its
 * description could be fetched, that description (null otherwise).
 */
public class UpnpIGD {

	/** Short id, used in the upload key upnp_<id>_details. */
	public String id;
	/**
	 * Source address of the SSDP answer, not an address taken from the description.
	 */
	public String addr;
	public UpnpDescription descr;

	public UpnpIGD(String id, String addr, UpnpDescription descr) {
		this.id = id;
		this.addr = addr;
		this.descr = descr;
	}
}
