package com.mellavo.datebaoapp.utils;

public class MatchUtils {
	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	public static boolean isMobile(String mobiles) {
		return isMobileNO(mobiles);
	}

	/** A bank card number: 16 to 19 digits. */
	public static boolean isBankCard(String card) {
		return card != null && card.matches("\\d{16,19}");
	}
}
