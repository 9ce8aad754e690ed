/*
 * Splits a raw payment result string on ";" and keeps only the resultStatus and result values. The
 * memo part is ignored, and an empty or null input leaves both fields null.
 */
package com.mellavo.datebaoapp.pay;

import android.text.TextUtils;

/**
 * 支付结果：解析 resultStatus={...};result={...};memo={...} 形式的结果串
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		// The parts can come in any order, and a part with neither prefix is skipped.
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus={")) {
				resultStatus = getValue(resultParam);
			} else if (resultParam.startsWith("result={")) {
				result = getValue(resultParam);
			}
		}
	}

	/**
	 * Returns the text between the first "={" and the last "}", so "result={abc}" gives "abc".
	 */
	private String getValue(String content) {
		return content.substring(content.indexOf("={") + 2, content.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
