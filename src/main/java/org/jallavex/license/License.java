/*
 * Wraps a JSON object holding the license data under license_data and its signature under
 * license_hash. getState reads the state from the data unless updateState or invalidate has set an
 * override, which lives only in this object.
 */
package org.jallavex.license;

import org.json.JSONObject;

public class License implements ILicense {

	public static final String DATA = "license_data";
	public static final String HASH = "license_hash";
	public static final String ERROR = "error";
	public static final String SUCCESS = "success";

	final JSONObject json;
	private State updatedState = null; // if state is changed invalid or other.

	public License(JSONObject d, String h) {
		json = new JSONObject();
		json.put(DATA, d);
		json.put(HASH, h);
	}

	/**
	 * Throws when either key is absent; otherwise keeps the given object itself, not a copy.
	 */
	public License(JSONObject j) throws Exception {
		if (!j.has(DATA)) {
			invalidate();
			throw new Exception("required:" + DATA);
		}
		if (!j.has(HASH)) {
			invalidate();
			throw new Exception("required:" + HASH);
		}
		json = j;
	}

	public License(String json) throws Exception {
		this(new JSONObject(json));
	}

	/**
	 * Each call wraps the same data JSONObject in a new LicenseData, so changes made through it
	 * change this license's data.
	 */
	public LicenseData data() {
		return new LicenseData(getData());
	}

	@Override
	public JSONObject getData() {
		JSONObject o = json.getJSONObject(DATA);
		return o;
	}

	@Override
	public String getHash() {
		return json.getString(HASH);
	}

	@Override
	public String toString() {
		return json.toString(1);
	}

	public JSONObject getJson() {
		return json;
	}

	public void invalidate() {
		updateState(State.invalid);
	}

	public State updateState(State s) {
		updatedState = s;
		return s;
	}

	/**
	 * Unknown or missing state text falls back to demo through State.fromString.
	 */
	public State getState() {
		if (updatedState != null)
			return updatedState;
		return State.fromString(data().getString(Field.state));
	}

	public JSONObject getLicenseWithHashJSON() {
		return new JSONObject(json.toString());// copy
	}
}
