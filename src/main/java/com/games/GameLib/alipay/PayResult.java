/*
 * Copies the resultStatus and result entries from PayTask.payV2's map once; a key the map lacks
 * leaves its getter returning null.
 */
package com.games.GameLib.alipay;

import java.util.Map;

/**
 * PayTask.payV2 返回的支付结果
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
