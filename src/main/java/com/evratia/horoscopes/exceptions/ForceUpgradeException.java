/*
 * Checked exception with no message or cause; it carries nothing beyond its type.
 */
package com.evratia.horoscopes.exceptions;

public class ForceUpgradeException extends Exception {
	private static final long serialVersionUID = 3487355939381346207L;
	
	public ForceUpgradeException() {
		super();
	}
}
