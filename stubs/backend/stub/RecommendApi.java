// Part of the backend stand-in (see Backend.java): referral rewards (/api2/recommend/*: bank details,
// balance, withdrawals and their records, referral products, daily statistics; each agent's data from the
// "recommend" key of seed.json) and the claims page's photo upload (/claims/ajaxUploadImage, the stored
// files served back under /claims/upload/).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RecommendApi {
	private static final int PAGE_SIZE = 10;

	/** One agent's state. */
	public static class Agent {
		/** name, bank, mobile, bank_card_no; null until create_bankinfo. */
		public Map<String, Object> bank;
		public int cash;
		/** Newest first: {create_time, money}. */
		public final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
		public JsonArray products = new JsonArray();
		/** {product_id, date yyyy-MM-dd, brokerage, count_valid, count_invalid}. */
		public JsonArray statistics = new JsonArray();
	}

	/** Agents by mobile. */
	public final Map<String, Agent> agents = new HashMap<String, Agent>();
	/** Uploaded claim photos by the path they are served at. */
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	/** The served addresses of each order's photos. */
	public final Map<String, List<String>> orderImages = new HashMap<String, List<String>>();

	public RecommendApi(final Backend b) {
		JsonObject seed = b.seed.getAsJsonObject("recommend").getAsJsonObject("agents");
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			JsonObject o = e.getValue().getAsJsonObject();
			Agent a = new Agent();
			a.cash = o.get("cash_money").getAsInt();
			for (JsonElement r : o.getAsJsonArray("cash_records")) {
				JsonObject record = r.getAsJsonObject();
				a.records.add(record(record.get("create_time").getAsString(), record.get("money").getAsInt()));
			}
			a.products = o.getAsJsonArray("products");
			a.statistics = o.getAsJsonArray("statistics");
			agents.put(e.getKey(), a);
		}
		b.route("/api2/recommend/get_bankinfo", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Agent a = agent(b, req);
				if (a == null) {
					return Backend.fail(10, "请先登录");
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("has_bank", a.bank == null ? 0 : 1);
				data.put("info", a.bank);
				return Backend.ok(data);
			}
		});
		b.route("/api2/recommend/create_bankinfo", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Agent a = agent(b, req);
				if (a == null) {
					return Backend.fail(10, "请先登录");
				}
				String[] fields = { req.get("name"), req.get("bank"), req.get("mobile"), req.get("bank_card") };
				for (String f : fields) {
					if (f == null || f.trim().isEmpty()) {
						return Backend.fail(1, "银行信息不完整");
					}
				}
				Map<String, Object> bank = new LinkedHashMap<String, Object>();
				bank.put("name", fields[0]);
				bank.put("bank", fields[1]);
				bank.put("mobile", fields[2]);
				bank.put("bank_card_no", fields[3]);
				a.bank = bank;
				return Backend.ok(null);
			}
		});
		b.route("/api2/recommend/cash_money", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Agent a = agent(b, req);
				return a == null ? Backend.fail(10, "请先登录") : Backend.ok(a.cash);
			}
		});
		b.route("/api2/recommend/cash_apply", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Agent a = agent(b, req);
				if (a == null) {
					return Backend.fail(10, "请先登录");
				}
				if (a.bank == null) {
					return Backend.fail(2, "请先填写银行信息");
				}
				if (a.cash <= 0) {
					return Backend.fail(3, "暂无可提现金额");
				}
				String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				a.records.add(0, record(now, a.cash));
				a.cash = 0;
				return Backend.ok(null);
			}
		});
		b.route("/api2/recommend/get_cash_record_list", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Agent a = agent(b, req);
				if (a == null) {
					return Backend.fail(10, "请先登录");
				}
				int page = Math.max(req.getInt("page", 1), 1);
				List<Object> list = new ArrayList<Object>();
				for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, a.records.size()); i++) {
					list.add(a.records.get(i));
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("list", list);
				return Backend.ok(data);
			}
		});
		b.route("/api2/recommend/activitylist", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Agent a = agent(b, req);
				return a == null ? Backend.fail(10, "请先登录") : Backend.ok(a.products);
			}
		});
		b.route("/api2/recommend/statistics_product", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Agent a = agent(b, req);
				if (a == null) {
					return Backend.fail(10, "请先登录");
				}
				List<Object> list = new ArrayList<Object>();
				for (JsonElement e : a.products) {
					Map<String, Object> p = new LinkedHashMap<String, Object>();
					p.put("id", e.getAsJsonObject().get("id"));
					p.put("local_product_name", e.getAsJsonObject().get("local_product_name"));
					list.add(p);
				}
				return Backend.ok(list);
			}
		});
		b.route("/api2/recommend/statistics_search", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) throws ParseException {
				Agent a = agent(b, req);
				if (a == null) {
					return Backend.fail(10, "请先登录");
				}
				SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
				SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd");
				Date begin, end;
				try {
					begin = in.parse(req.get("begin_date"));
					end = in.parse(req.get("end_date"));
				} catch (Exception e) {
					return Backend.fail(1, "日期格式不正确");
				}
				int product = req.getInt("product_id", 0);
				Map<String, int[]> days = new TreeMap<String, int[]>();
				for (JsonElement e : a.statistics) {
					JsonObject s = e.getAsJsonObject();
					Date date = out.parse(s.get("date").getAsString());
					if (date.before(begin) || date.after(end)
							|| (product != 0 && s.get("product_id").getAsInt() != product)) {
						continue;
					}
					int[] sum = days.get(out.format(date));
					if (sum == null) {
						sum = new int[3];
						days.put(out.format(date), sum);
					}
					sum[0] += s.get("brokerage").getAsInt();
					sum[1] += s.get("count_valid").getAsInt();
					sum[2] += s.get("count_invalid").getAsInt();
				}
				List<Object> list = new ArrayList<Object>();
				for (Map.Entry<String, int[]> d : days.entrySet()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("date", d.getKey());
					row.put("brokerage", d.getValue()[0]);
					row.put("count_valid", d.getValue()[1]);
					row.put("count_invalid", d.getValue()[2]);
					list.add(row);
				}
				return Backend.ok(list);
			}
		});
		b.route("/claims/ajaxUploadImage", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				byte[] file = req.files.get("file");
				if (file == null || file.length == 0) {
					return Backend.fail(1, "请选择图片");
				}
				String path = "/claims/upload/" + (uploads.size() + 1) + ".jpg";
				uploads.put(path, file);
				String order = String.valueOf(req.get("order_id"));
				List<String> images = orderImages.get(order);
				if (images == null) {
					images = new ArrayList<String>();
					orderImages.put(order, images);
				}
				images.add("http://m.claimsapp.example" + path);
				List<Object> data = new ArrayList<Object>();
				for (String image : images) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("image", image);
					data.add(item);
				}
				return Backend.ok(data);
			}
		});
		b.prefixRoute("/claims/upload/", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				byte[] file = uploads.get(req.path);
				return file == null ? Backend.fail(404, "not found") : file;
			}
		});
	}

	/** The agent of the request's live sid (a user without seeded data starts empty), or null. */
	public Agent agent(Backend b, Backend.Req req) {
		Backend.User u = b.user(req);
		if (u == null) {
			return null;
		}
		Agent a = agents.get(u.mobile);
		if (a == null) {
			a = new Agent();
			agents.put(u.mobile, a);
		}
		return a;
	}

	private static Map<String, Object> record(String createTime, int money) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("create_time", createTime);
		r.put("money", money);
		return r;
	}
}
