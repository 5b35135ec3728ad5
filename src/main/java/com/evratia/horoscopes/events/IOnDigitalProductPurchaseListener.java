/*
 * Callback pair signalling whether a digital product purchase succeeded or failed.
 */
package com.evratia.horoscopes.events;

public interface IOnDigitalProductPurchaseListener {
    public void onSucess();
    public void onFail();
}
