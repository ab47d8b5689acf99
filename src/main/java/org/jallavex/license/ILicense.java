/*
 * Exposes a license's signed data object and the signature hash string for it.
 */
package org.jallavex.license;

import org.json.JSONObject;

public interface ILicense {
	JSONObject getData();

	String getHash();

}
