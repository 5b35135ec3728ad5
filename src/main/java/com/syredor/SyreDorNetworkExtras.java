package com.syredor;

import com.google.ads.mediation.NetworkExtras;

/**
 * Extras the app may hand to the SyreDor adapter.
 */
public class SyreDorNetworkExtras implements NetworkExtras {
	/**
	 * Set once in the constructor and only read afterwards.
	 */
	private boolean supressesBackDuringLoad;

	public SyreDorNetworkExtras(boolean supressesBackDuringLoad) {
		this.supressesBackDuringLoad = supressesBackDuringLoad;
	}

	public boolean supressesBackDuringLoad() {
		return supressesBackDuringLoad;
	}
}
