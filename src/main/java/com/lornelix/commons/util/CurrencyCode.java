/*
 * Converts between alphabetic and numeric currency codes using two fixed lookup tables, one keyed
 * each way, filled once in the static initializer. Each getter picks the direction with
 * StringUtil.isNumeric. Input already in the wanted form is returned unchanged, and the other form
 * is looked up. The two-argument overloads substitute a default when that yields nothing.
 */
package com.lornelix.commons.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CurrencyCode {
    private static final Map currencyCodeNumMap;
    private static final Map currencyNumCodeMap;
    public static final String CNY = "CNY";
    public static final String CNY_NUM = "156";

    static {
        // Numeric codes are kept as three-character strings with leading zeros, so "036" finds AUD
        // but "36" finds nothing.
        Map<String, String> codeNumMapping = new HashMap<String, String>();
        codeNumMapping.put("CNY", "156"); // 人民币
        codeNumMapping.put("HKD", "344"); // 港币
        codeNumMapping.put("MOP", "446"); // 澳门币
        codeNumMapping.put("TWD", "901"); // 台币
        codeNumMapping.put("USD", "840"); // 美元
        codeNumMapping.put("EUR", "978"); // 欧元
        codeNumMapping.put("GBP", "826"); // 英镑
        codeNumMapping.put("KRW", "410"); // 韩元
        codeNumMapping.put("JPY", "392"); // 日元
        codeNumMapping.put("AUD", "036"); // 澳大利亚元
        currencyCodeNumMap = Collections.unmodifiableMap(codeNumMapping);
        
        Map<String,String> numCodeMapping = new HashMap<String,String>();
        // All ten numeric values are distinct, so the inverted map also has ten entries and no
        // code is overwritten.
        for(Iterator iterator = codeNumMapping.keySet().iterator();iterator.hasNext();)
        {
            String code = (String)iterator.next();
            numCodeMapping.put(codeNumMapping.get(code), code);
        }

        currencyNumCodeMap = Collections.unmodifiableMap(numCodeMapping);
    }
    
    public static String getCode(String value)
    {
        if (StringUtil.isEmpty(value))
            return null;
        // Non-numeric input is passed through without checking that it is listed: "XYZ" returns
        // "XYZ", "840" returns "USD" and an unlisted "999" returns null.
        if (!StringUtil.isNumeric(value))
            return value;
        return (String)currencyNumCodeMap.get(value);
    }

    /**
     * 若未找到，则返回默认值
     * @param value
     * @param defaultVal
     * @return
     */
    public static String getCode(String value, String defaultVal) {
    	String result = getCode(value);
		// Covers both empty input and a numeric code absent from the table.
		if (StringUtil.isEmpty(result)) {
			return defaultVal;
    	}

		return result;
	}

    public static String getNum(String value)
    {
        if (StringUtil.isEmpty(value))
            return null;
        // Mirrors getCode: "USD" gives "840", a numeric "999" is returned as is, and an unlisted
        // letter code gives null.
        if (StringUtil.isNumeric(value))
            return value;
        else
            return (String)currencyCodeNumMap.get(value);
    }

    /**
     * 若未找到，则返回默认值
     * @param value
     * @param defaultVal
     * @return
     */
    public static String getNum(String value, String defaultVal) {
    	String result = getNum(value);
		if (StringUtil.isEmpty(result)) {
			return defaultVal;
    	}

		return result;
	}
}
