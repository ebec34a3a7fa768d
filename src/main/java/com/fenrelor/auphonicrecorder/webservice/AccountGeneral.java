/*
 * Holds the account type and auth token type strings used to find the stored account and request
 * its bearer token.
 */
package com.fenrelor.auphonicrecorder.webservice;

public class AccountGeneral {

    /**
     * Account type id
     */
    public static final String ACCOUNT_TYPE = "com.fenrelor";

    /**
     * Account name
     */
    public static final String ACCOUNT_NAME = "Fenrelor";

    /**
     * Authtoken types
     */
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Fenrelor account";
}
