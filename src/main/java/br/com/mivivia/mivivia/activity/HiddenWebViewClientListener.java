/*
 * Callbacks that HiddenWebViewClient fires to report how a store redirect ended.
 */
package br.com.mivivia.mivivia.activity;

public interface HiddenWebViewClientListener {
    public void success();
    public void invalidPackage();
    public void error(int errorId);
    public void appRedirectTimedOut();
}
