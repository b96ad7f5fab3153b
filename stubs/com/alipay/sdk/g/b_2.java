// Stand-in for the Alipay SDK's pay result parser (shrunk name b_2, not the real SDK).
package com.alipay.sdk.g;

/**
 * Parses a PayTask.pay() result such as "resultStatus={6001};memo={...};result={...}".
 */
public class b_2 {

    private final String rawResult;
    private String resultStatus;
    private String result;
    private String memo;

    public b_2(String rawResult) {
        this.rawResult = rawResult;
    }

    /** Parses the raw result into resultStatus, result and memo. */
    public void b() {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            int open = part.indexOf("={");
            if (open < 0 || !part.endsWith("}")) {
                continue;
            }
            String value = part.substring(open + 2, part.length() - 1);
            switch (part.substring(0, open)) {
                case "resultStatus":
                    resultStatus = value;
                    break;
                case "result":
                    result = value;
                    break;
                case "memo":
                    memo = value;
                    break;
            }
        }
    }

    /** resultStatus: "9000" paid, "8000" being confirmed, anything else not paid. */
    public String a() {
        return resultStatus;
    }
}
