/*
 * Mixed into each remote proxy that QuaraTixClient.getProxyFor builds; the proxy's handler answers
 * these methods itself, without a server call.
 */
package net.quaratix;

public interface QuaraTixProxy {
	/**
	 * Returns the ID the server gave at attach time, which may differ from a null requested ID.
	 */
	public String ocsGetSubjectID();
	public String ocsGetSubjectAddress();
	public QuaraTixClient ocsGetClient();
}
