package com.torvabex.izicabpro.gui.fragments;

/**
 * Shows the web page given by the "url" argument. FragmentPayment already does exactly that, and
 * its payment-result URLs never occur on the pages shown here.
 */
public class FragmentWebpage extends FragmentPayment {
}
