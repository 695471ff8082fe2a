/*
 * Holds no state, so any number of instances behave the same.
 */
package de.pelrivo.webapp.library.interfaces.billing;

/**
 * Billing stand-in: the app sells nothing, so billing is never enabled.
 */
public class BillingInterfaceImpl implements BillingInterface {
    @Override
    public boolean isEnabled() {
        return false;
    }
}
