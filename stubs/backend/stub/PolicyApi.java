// Part of the backend stand-in (see Backend.java): free cover and policies. /api2/product/freelist and freebuy
// (each taking creates an order and the policy behind it, for that user), /api2/personal/frequentuser,
// policydetail/<order id>, cancelpolicy and sendpolicymail (the mail is only recorded in mails), and the policy,
// terms and claim-form files at /download/policy/<order id>/..., plain UTF-8 text documents made from the
// policy's data. Products, clauses and seeded contacts come from the "policy" key of seed.json.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PolicyApi {
	private static final String FILES = "http://m.insurer.example/download/policy/";

	/** One free order and the policy behind it. */
	public static class Order {
		public int id;
		public Backend.User user;
		public JsonObject product;
		public String holderName, holderId, mobile, insuredName, insuredId, reason;
		public Date created, begin, end;
		public boolean cancelled;
	}

	/** A recorded policy mail. */
	public static class Mail {
		public int orderId;
		public String email;
	}

	public final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	public final List<Mail> mails = new ArrayList<Mail>();
	private final JsonObject seed;
	private int nextId = 20001;

	public PolicyApi(final Backend b) {
		seed = b.seed.getAsJsonObject("policy");
		b.route("/api2/product/freelist", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				List<Object> sections = new ArrayList<Object>();
				if (req.getInt("page", 1) > 1) {
					return Backend.ok(sections);
				}
				for (JsonElement e : seed.getAsJsonArray("sections")) {
					JsonObject s = e.getAsJsonObject();
					List<Object> items = new ArrayList<Object>();
					for (JsonElement pe : s.getAsJsonArray("products")) {
						JsonObject p = pe.getAsJsonObject();
						Map<String, Object> item = new LinkedHashMap<String, Object>();
						for (String key : new String[] { "id", "img_url", "logo_url", "company_short_name",
								"local_product_name", "period", "age_limit" }) {
							item.put(key, p.get(key).getAsString());
						}
						item.put("product_sales_volume", String.valueOf(p.get("product_sales_volume").getAsInt()
								+ taken(null, p.get("id").getAsString())));
						item.put("liability", Backend.GSON.fromJson(p.get("liability"), String[].class));
						item.put("is_get", u != null && taken(u, p.get("id").getAsString()) > 0 ? 1 : 0);
						items.add(item);
					}
					Map<String, Object> section = new LinkedHashMap<String, Object>();
					section.put("name", s.get("name").getAsString());
					section.put("desc", s.get("desc").getAsString());
					section.put("ico_url", s.get("ico_url").getAsString());
					section.put("data", items);
					sections.add(section);
				}
				return Backend.ok(sections);
			}
		});
		b.route("/api2/product/freebuy", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				if (product(req.get("product_id")) == null) {
					return Backend.fail(1, "产品不存在");
				}
				if (taken(u, req.get("product_id")) > 0) {
					return Backend.fail(1, "您已领取过该保险");
				}
				if (empty(req.get("holder_name")) || empty(req.get("insured_name"))) {
					return Backend.fail(1, "姓名不能为空");
				}
				if (!idNumber(req.get("holder_id_number")) || !idNumber(req.get("insured_id_number"))) {
					return Backend.fail(1, "身份证号不合格");
				}
				if (req.get("mobile") == null || !req.get("mobile").matches("1\\d{10}")) {
					return Backend.fail(1, "手机号码不合格");
				}
				Order o = take(u, req.get("product_id"), req.get("holder_name"), req.get("holder_id_number"),
						req.get("mobile"), req.get("insured_name"), req.get("insured_id_number"));
				return Backend.ok(o.id);
			}
		});
		b.route("/api2/personal/frequentuser", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				Map<String, Object> people = new LinkedHashMap<String, Object>();
				JsonObject frequent = seed.getAsJsonObject("frequent");
				if (frequent.has(u.mobile)) {
					for (JsonElement e : frequent.getAsJsonArray(u.mobile)) {
						JsonObject o = e.getAsJsonObject();
						people.put(o.get("id_number").getAsString(), contact(o.get("name").getAsString(),
								o.get("id_number").getAsString(), o.get("mobile").getAsString()));
					}
				}
				for (Order o : orders.values()) {
					if (o.user == u) {
						people.put(o.holderId, contact(o.holderName, o.holderId, o.mobile));
						if (!people.containsKey(o.insuredId)) {
							people.put(o.insuredId, contact(o.insuredName, o.insuredId, ""));
						}
					}
				}
				return Backend.ok(new ArrayList<Object>(people.values()));
			}
		});
		b.prefixRoute("/api2/personal/policydetail/", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				Order o = order(req.path.substring("/api2/personal/policydetail/".length()));
				if (o == null || o.user != u) {
					return Backend.fail(1, "保单不存在");
				}
				return Backend.ok(detail(o));
			}
		});
		b.route("/api2/personal/cancelpolicy", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				Order o = order(req.get("id"));
				if (o == null || o.user != u) {
					return Backend.fail(1, "保单不存在");
				}
				if (o.cancelled) {
					return Backend.fail(1, "该保单已退保");
				}
				if (req.get("reason") == null || req.get("reason").trim().length() < 10) {
					return Backend.fail(1, "退保原因不能少于10个字");
				}
				o.cancelled = true;
				o.reason = req.get("reason");
				return Backend.ok(null);
			}
		});
		b.route("/api2/personal/sendpolicymail", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				Order o = order(req.get("id"));
				if (o == null || o.user != u) {
					return Backend.fail(1, "保单不存在");
				}
				String email = req.get("email");
				if (email == null || !email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
					return Backend.fail(1, "邮箱格式不正确");
				}
				Mail m = new Mail();
				m.orderId = o.id;
				m.email = email;
				mails.add(m);
				Map<String, Object> reply = Backend.ok(null);
				reply.put("message", "电子保单已发送至" + email);
				return reply;
			}
		});
		b.prefixRoute("/download/policy/", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) throws Exception {
				// /download/policy/<order id>/policy.pdf, /claim.pdf or /terms/<n>.docx
				String[] parts = req.path.substring("/download/policy/".length()).split("/");
				Order o = order(parts[0]);
				if (o == null || parts.length < 2) {
					return "not found";
				}
				StringBuilder doc = new StringBuilder();
				if (parts[1].equals("policy.pdf")) {
					doc.append("电子保险单\n\n");
					policyData(o, doc);
				} else if (parts[1].equals("claim.pdf")) {
					doc.append("理赔申请书\n\n");
					policyData(o, doc);
					doc.append("出险时间：\n出险地点：\n出险经过：\n申请金额：\n收款账户：\n\n理赔须知\n");
					lines(seed.getAsJsonArray("claim_notes"), doc);
					doc.append("\n申请人签名：          日期：\n");
				} else if (parts[1].equals("terms") && parts.length == 3
						&& parts[2].matches("\\d+\\.docx")
						&& Integer.parseInt(parts[2].replace(".docx", "")) < o.product.getAsJsonArray("terms").size()) {
					doc.append(o.product.getAsJsonArray("terms").get(Integer.parseInt(parts[2].replace(".docx", "")))
							.getAsString()).append("\n\n");
					doc.append("适用产品：").append(o.product.get("local_product_name").getAsString()).append('\n');
					doc.append("保险人：").append(o.product.get("company").getAsString()).append('\n');
				} else {
					return "not found";
				}
				doc.append("\n保险责任\n");
				for (JsonElement e : o.product.getAsJsonArray("liability")) {
					doc.append(e.getAsString()).append('\n');
				}
				doc.append("\n保险条款\n");
				lines(seed.getAsJsonArray("clauses"), doc);
				return doc.toString().getBytes("UTF-8");
			}
		});
	}

	/** Creates the user's order of a free product and the policy behind it, starting tomorrow. */
	public Order take(Backend.User u, String productId, String holderName, String holderId, String mobile,
			String insuredName, String insuredId) {
		Order o = new Order();
		o.id = nextId++;
		o.user = u;
		o.product = product(productId);
		o.holderName = holderName;
		o.holderId = holderId;
		o.mobile = mobile;
		o.insuredName = insuredName;
		o.insuredId = insuredId;
		o.created = new Date();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		o.begin = c.getTime();
		c.add(Calendar.DAY_OF_MONTH, o.product.get("days").getAsInt() - 1);
		o.end = c.getTime();
		orders.put(o.id, o);
		return o;
	}

	/** How many free orders of the product the user took (every user's when u is null). */
	private int taken(Backend.User u, String productId) {
		int n = 0;
		for (Order o : orders.values()) {
			if ((u == null || o.user == u) && o.product.get("id").getAsString().equals(productId)) {
				n++;
			}
		}
		return n;
	}

	private JsonObject product(String id) {
		for (JsonElement s : seed.getAsJsonArray("sections")) {
			for (JsonElement p : s.getAsJsonObject().getAsJsonArray("products")) {
				if (p.getAsJsonObject().get("id").getAsString().equals(id)) {
					return p.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private Order order(String id) {
		try {
			return orders.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private Map<String, Object> detail(Order o) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat shortDay = new SimpleDateFormat("yyyy.MM.dd");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("can_cancelpolicy", o.cancelled ? 0 : 1);
		d.put("is_free", "1");
		d.put("paystatus_text", "免费领取");
		d.put("coupon", "无");
		d.put("order_id", String.valueOf(o.id));
		d.put("insurance_policy_id", policyNumber(o));
		d.put("status_text", o.cancelled ? "已退保" : "保障中");
		d.put("local_product_name", o.product.get("local_product_name").getAsString());
		d.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(o.created));
		d.put("observation", o.product.get("observation").getAsString());
		d.put("buy_amount", "1");
		d.put("full_price", "0.00");
		d.put("company", o.product.get("company").getAsString());
		d.put("pay_price", "0.00");
		d.put("begin_date", day.format(o.begin) + " 00:00:00");
		d.put("end_date", day.format(o.end) + " 23:59:59");
		d.put("begin_date_short", shortDay.format(o.begin));
		d.put("end_date_short", shortDay.format(o.end));
		d.put("policy_url", FILES + o.id + "/policy.pdf");
		d.put("lipei_url", FILES + o.id + "/claim.pdf");
		List<String> terms = new ArrayList<String>();
		for (int i = 0; i < o.product.getAsJsonArray("terms").size(); i++) {
			terms.add(FILES + o.id + "/terms/" + i + ".docx");
		}
		d.put("terms_url", terms);
		d.put("show_download", o.cancelled ? 0 : 1);
		Map<String, Object> holder = party(o.holderName, o.holderId);
		holder.put("mobile_number", o.mobile);
		d.put("holder", holder);
		d.put("insured", party(o.insuredName, o.insuredId));
		return d;
	}

	private static String policyNumber(Order o) {
		return "FP" + new SimpleDateFormat("yyyyMMdd").format(o.created) + o.id;
	}

	/** A frequent contact. */
	private static Map<String, Object> contact(String name, String id, String mobile) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("name", name);
		p.put("id_number", id);
		p.put("mobile", mobile);
		return p;
	}

	/** The holder or the insured of a policy, with the sex and birthday the 18-digit ID number gives. */
	private static Map<String, Object> party(String name, String id) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("name", name);
		p.put("sex", (id.charAt(16) - '0') % 2 == 1 ? "男" : "女");
		p.put("id_type_text", "身份证");
		p.put("id_number", id);
		p.put("birthday", id.substring(6, 10) + "-" + id.substring(10, 12) + "-" + id.substring(12, 14));
		return p;
	}

	private static void policyData(Order o, StringBuilder doc) {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		doc.append("保单号：").append(policyNumber(o)).append('\n');
		doc.append("订单号：").append(o.id).append('\n');
		doc.append("产品名称：").append(o.product.get("local_product_name").getAsString()).append('\n');
		doc.append("保险人：").append(o.product.get("company").getAsString()).append('\n');
		doc.append("保险期间：").append(day.format(o.begin)).append(" 零时起至 ").append(day.format(o.end))
				.append(" 二十四时止\n");
		doc.append("观察期：").append(o.product.get("observation").getAsString()).append('\n');
		doc.append("保单状态：").append(o.cancelled ? "已退保" : "保障中").append('\n');
		doc.append("投保人：").append(o.holderName).append("  身份证：").append(o.holderId)
				.append("  手机：").append(o.mobile).append('\n');
		doc.append("被保险人：").append(o.insuredName).append("  身份证：").append(o.insuredId).append('\n');
		doc.append("保险费：0.00元（免费领取）\n");
	}

	private static void lines(JsonArray array, StringBuilder doc) {
		for (JsonElement e : array) {
			doc.append(e.getAsString()).append('\n');
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean idNumber(String s) {
		return s != null && s.matches("\\d{17}[\\dXx]");
	}
}
