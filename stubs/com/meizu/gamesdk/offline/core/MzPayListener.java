/*
 * Stand-in for Meizu's offline game SDK (com.meizu.gamesdk.offline.core), which no registry
 * serves: only the members this SDK calls. A billing stand-in: it takes no money and answers
 * every pay as failed (unpaid); only a test's own call to answerNextPay makes it answer the next
 * pay otherwise.
 */
package com.meizu.gamesdk.offline.core;

public interface MzPayListener {

    int PAY_SUCCESS = 0;
    int PAY_CANCEL = 1;
    int PAY_FAILED = 2;

    /**
     * orderId is Meizu's order number of a paid order, else null.
     */
    void onPayResult(int code, String orderId, String msg);
}
