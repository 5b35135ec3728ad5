package com.syredor;

import com.google.ads.mediation.MediationServerParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the parameters the mediation server sends for SyreDor (publisherId, host).
 */
public class SyreDorServerParameters extends MediationServerParameters {
	private Map<String, String> map = new HashMap<String, String>();

	@Override
	public void load(Map<String, String> parameters) throws MappingException {
		// Kept before super.load runs, so getMap holds these parameters even if the base throws
		// MappingException.
		map = parameters;
		super.load(parameters);
	}

	public Map<String, String> getMap() {
		return map;
	}
}
