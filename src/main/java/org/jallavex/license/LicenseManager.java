/*
 * Signs and verifies licenses over a payload made of the data object's values, joined in sorted
 * key order. create signs with the private key file and checks the result. verify recomputes the
 * payload and checks it against the stored hash with the public key bundled as a classpath
 * resource. The JSON entry points build a License from license_data and license_hash, then mark it
 * invalid or throw when checks fail.
 */
package org.jallavex.license;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class LicenseManager {
	File privateKeyFile = new File("keys", "privkey.der");
	File publicKeyFile = new File("keys", "pubkey.der");

	// returns "" if OK or error as string.
	public String verify(ILicense l) {
		// Returns an empty string on success; every failure, including exceptions from the cast or
		// the crypto step, comes back as a message.
		if (l == null)
			return "Null license";

		if (l.getData() == null || l.getData().equals("")) {
			return "No license data";
		}
		if (l.getHash() == null || l.getHash().equals("")) {
			return "No hash";
		}
		try {

			License license = (License) l;
			String data = getPayload(license.data());
			boolean ok = getCrypto().verify(data, l.getHash());
			if (!ok) {
				return "unable to verify license, damaged or bad signature.";
			}
			return "";
		} catch (Throwable th) {
			return "Error: " + th.toString();
		}

	}

	// values concatenated in sorted key order
	private String getPayload(LicenseData l) {
		JSONObject json = l.getJson();

		ArrayList<String> list = new ArrayList<String>();
		list.addAll(json.keySet());
		Collections.sort(list);

		String data = "";
		// Example: {"state":"valid","email":"x"} sorts to email, state and yields "xvalid". The
		// signature covers this exact text, so changing how it is built makes licenses signed
		// before the change fail verify.
		for (String k : list) {
			data += json.get(k).toString();
		}
		return data;
	}

	/**
	 * Needs keys/privkey.der relative to the working directory, and verifies the newly signed
	 * license before returning it, throwing the verify message if that fails.
	 */
	public License create(LicenseData ld) throws Exception {

		if (!privateKeyFile.exists()) {
			throw new Exception("Expected private key:" + privateKeyFile.getAbsolutePath());
		}
		String hash = getCrypto().signBase64(getPayload(ld));
		License out = new License(ld.getJson(), hash);
		String err = verify(out);

		if (err.equals("")) return out;

		throw new Exception(err);
	}

	/**
	 * Field validation runs first and signature checking only if it passes; either failure marks
	 * the license invalid instead of throwing, so callers must check getState.
	 */
	public License create(String json) throws Exception {
		JSONObject obj = new JSONObject(json);
		String hash = obj.getString(License.HASH);
		JSONObject data = obj.getJSONObject(License.DATA);
		License lic = new License(data, hash);
		String what = lic.data().validate();
		if (what.isEmpty()) what = verify(lic);
		if (!what.isEmpty()) lic.invalidate();
		return lic;
	}

	public void checkCrypto() throws Exception {
		getCrypto();
		if (!privateKeyFile.exists())
			throw new Exception("Expected private key file:" + privateKeyFile.getAbsolutePath());
	}

	/**
	 * A missing public key resource throws IllegalStateException. The private key is read only
	 * when its file exists; otherwise Crypto receives null.
	 */
	private Crypto getCrypto() throws Exception {
		InputStream str = getClass().getResourceAsStream("/org/jallavex/license/keys/pubkey.der");

		if (str == null) {
			throw new IllegalStateException("Unable to get public key");
		}
		byte[] pub;
		byte[] priv = null;
		pub = Crypto.readAll(str);

		if (priv == null && privateKeyFile.exists()) {
			priv = Crypto.readAll(privateKeyFile);
		}
		if (pub == null && publicKeyFile.exists()) {
			pub = Crypto.readAll(publicKeyFile);
		}
		if (pub == null)
			throw new IllegalStateException("Unable to get public key");
		Crypto c = new Crypto(pub, priv);
		return c;
	}

	public static void main(String[] args) {
		LicenseData o = new LicenseData();

		o.set(Field.email, "user@mail.example");
		try {
			LicenseManager lm = new LicenseManager();
			License lic = lm.create(o);
			String str = lic.toString();
			JSONObject j = new JSONObject(str);
			License from = new License(j);

			String err = lm.verify(from);

			System.out.println("Test:" + from.toString());
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * A non-empty error field aborts before anything else is read; otherwise the license is built
	 * from its data and hash and must pass verify, or an exception is thrown.
	 */
	public License createFromJSON(JSONObject obj) throws Exception {
		String err = obj.optString(License.ERROR);
		if (!err.isEmpty()) {
			throw new Exception("Unable to update license:\n" + err);

		}

		License license = new License(obj.getJSONObject(License.DATA), obj.getString(License.HASH));

		err = verify(license);
		license.data().locked = true;

		if (!err.isEmpty()) {
			throw new Exception("Unable to create license:\n" + err);
		}
		return license;
	}
}
