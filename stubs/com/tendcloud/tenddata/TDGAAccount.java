/*
 * Stand-in for TalkingData's game analytics SDK (com.tendcloud.tenddata), which no registry
 * serves: only the members this SDK calls. A plain stand-in for an analytics service: it sends
 * nothing and logs each call, with what it was given, under the tag "TalkingDataGA".
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {

    public enum AccountType { ANONYMOUS }

    private final String accountId;

    private TDGAAccount(String accountId) {
        this.accountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountType(AccountType type) {
        Log.i(TalkingDataGA.TAG, "setAccountType " + accountId + " " + type);
    }

    public void setAccountName(String name) {
        Log.i(TalkingDataGA.TAG, "setAccountName " + accountId + " " + name);
    }
}
