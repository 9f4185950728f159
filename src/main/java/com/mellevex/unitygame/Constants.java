/*
 * Holds payment settings for the WX and ALI services as shared static strings, plus three mutable
 * fields that any class can read and overwrite.
 */
package com.mellevex.unitygame;

public class Constants {
    /**
     * These are compile-time constants, so classes that reference them inline the values and must
     * be recompiled after a change.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_API_KEY = "YOUR_WX_API_KEY";
    public static final String WX_MCH_ID = "YOUR_WX_MCH_ID";
    public static final String ALI_APPID = "YOUR_ALI_APPID";
    public static final String ALI_RSA_PRIVATE = "YOUR_ALI_RSA_PRIVATE_KEY";
    public static final String ALI_RSA2_PRIVATE = "";
    public static final String ALI_RSA_PUBLIC = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgkccR2bdqeYS/N9IEgLhoNZonj2beUl6Qx+i/fUA4EYZu3bFsLo0gqkfEAO7zLon/YmfRfF5SBJI6uh770910mz4J2XBVsBAAIvXhLTO53aR/IqyPf1ecAZJ5tqYucvfBf0K2ysEUe7Vfeqa3fNWgad2MNjUZxD9yv8ZUTu/4MFHYZJg/fb13gIVZpUp+tJdiSPrMP1XOy6S/gUbXyVV8vrHu8Bc841wjtJ93wdR10nUDNOUUnWptNQA6nDIeVyHeY8sQ3tZDJWYO3dHXnZ3RqAm1Zw0w+jiigyOMEmsKkSOxUdWwSHPEKZebjfJ7ej7K/gbmCrhr49XJcOCc7bkDwIDAQAB";
    public static final String ALI_PARTNER = "YOUR_ALI_PARTNER";
    public static final String ALI_SELLER = "YOUR_ALI_SELLER";
    /**
     * These are not final, so they start as empty strings rather than null and act as process-wide
     * state that any class may change.
     */
    public static String ID = "";
    public static String Name = "";
    public static String price = "";
}
