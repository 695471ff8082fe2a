/*
 * isEnabled is the single switch callers check; TAG is implicitly public static final.
 */
package de.pelrivo.webapp.library.interfaces.billing;

/**
 * Contract for in-app billing. The billing bridge commands answer "not implemented" while
 * isEnabled is false.
 */
public interface BillingInterface {
    final String TAG = "Billing";

    public boolean isEnabled();
}
