/*
 * Holds a policy detail record: product, order and policy ids, status texts, amounts and prices as
 * strings, full and short begin and end dates, document links, and the policyholder and insured.
 * The nested types mirror that nesting, and fields have getters only.
 */
package com.mellavo.datebaoapp.bean;

import java.util.List;

/**
 * 保单详情（/api2/personal/policydetail/<id> 的 data）
 */
public class FreeDetailBean {

	private FreeDataBean data;

	public FreeDataBean getData() {
		return data;
	}

	public static class FreeDataBean {

		/**
		 * This is an int flag, unlike is_free, which is kept as a string.
		 */
		private int can_cancelpolicy;
		private String is_free;
		private String paystatus_text;
		private String coupon;
		private String order_id;
		private String insurance_policy_id;
		private String status_text;
		private String local_product_name;
		private String created_at;
		private String observation;
		private String buy_amount;
		private String full_price;
		private String company;
		private String pay_price;
		private String begin_date;
		private String end_date;
		private String begin_date_short;
		private String end_date_short;
		/**
		 * policy_url and lipei_url are single links, while terms_url can hold several.
		 */
		private String policy_url;
		private String lipei_url;
		private List<String> terms_url;
		/**
		 * Another int flag, read through getShow_download.
		 */
		private int show_download;
		/**
		 * Holder extends Insured, so it carries all of the insured's fields plus mobile_number.
		 */
		private Holder holder;
		private Insured insured;

		public int getCan_cancelpolicy() {
			return can_cancelpolicy;
		}

		public String getIs_free() {
			return is_free;
		}

		public String getPaystatus_text() {
			return paystatus_text;
		}

		public String getCoupon() {
			return coupon;
		}

		public String getOrder_id() {
			return order_id;
		}

		public String getInsurance_policy_id() {
			return insurance_policy_id;
		}

		public String getStatus_text() {
			return status_text;
		}

		public String getLocal_product_name() {
			return local_product_name;
		}

		public String getCreated_at() {
			return created_at;
		}

		public String getObservation() {
			return observation;
		}

		public String getBuy_amount() {
			return buy_amount;
		}

		public String getFull_price() {
			return full_price;
		}

		public String getCompany() {
			return company;
		}

		public String getPay_price() {
			return pay_price;
		}

		public String getBegin_date() {
			return begin_date;
		}

		public String getEnd_date() {
			return end_date;
		}

		public String getBegin_date_short() {
			return begin_date_short;
		}

		public String getEnd_date_short() {
			return end_date_short;
		}

		public String getPolicy_url() {
			return policy_url;
		}

		public String getLipei_url() {
			return lipei_url;
		}

		public List<String> getTerms_url() {
			return terms_url;
		}

		public int getShow_download() {
			return show_download;
		}

		public Holder getHolder() {
			return holder;
		}

		public Insured getInsured() {
			return insured;
		}

		/** 投保人 */
		public static class Holder extends Insured {
			/**
			 * This is the only field Holder adds, since name, sex, ID and birthday come from
			 * Insured.
			 */
			private String mobile_number;

			public String getMobile_number() {
				return mobile_number;
			}
		}

		/** 被保人 */
		public static class Insured {
			/**
			 * All are kept as strings, sex and birthday included, and nothing in this class
			 * converts them.
			 */
			private String name;
			private String sex;
			private String id_type_text;
			private String id_number;
			private String birthday;

			public String getName() {
				return name;
			}

			public String getSex() {
				return sex;
			}

			public String getId_type_text() {
				return id_type_text;
			}

			public String getId_number() {
				return id_number;
			}

			public String getBirthday() {
				return birthday;
			}
		}
	}
}
