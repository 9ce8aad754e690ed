// Part of the backend stand-in (see Backend.java): the Find tab's zones and article feed, and each
// article's likes and comments, from the "find" key of seed.json.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FindApi {
	private static final int PAGE_SIZE = 5;

	/** One article: its seed fields and its live counts. */
	public static class Article {
		public int id;
		public JsonObject seed;
		public int praise, commentCount;
		/** The comments added here: "uid:content". */
		public final List<String> comments = new ArrayList<String>();
	}

	/** The articles by id, newest (highest id) first. */
	public final Map<String, Article> articles = new LinkedHashMap<String, Article>();

	public FindApi(final Backend b) {
		final JsonObject find = b.seed.getAsJsonObject("find");
		List<Article> all = new ArrayList<Article>();
		for (JsonElement e : find.getAsJsonArray("articles")) {
			Article a = new Article();
			a.seed = e.getAsJsonObject();
			a.id = a.seed.get("id").getAsInt();
			a.praise = a.seed.get("praise").getAsInt();
			a.commentCount = a.seed.get("commentCount").getAsInt();
			all.add(a);
		}
		Collections.sort(all, new Comparator<Article>() {
			@Override
			public int compare(Article x, Article y) {
				// Sorting by id, highest first, then filling the LinkedHashMap keeps the
				// newest-first order that the paging loop relies on.
				return y.id - x.id;
			}
		});
		for (Article a : all) {
			articles.put(String.valueOf(a.id), a);
		}
		b.route("/api2/find/zone", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				return Backend.ok(find.get("zones"));
			}
		});
		// first page: refresh empty; refresh=<max id>: newer ones; load=<min id>: older ones
		b.route("/api2/find/ajaxArticleListById", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				int newer = req.getInt("refresh", 0);
				int older = req.getInt("load", Integer.MAX_VALUE);
				List<Object> list = new ArrayList<Object>();
				for (Article a : articles.values()) {
					// At most five items per page; for example, load=7 over ids 10 down to 1 gives
					// 6, 5, 4, 3, 2.
					if (a.id > newer && a.id < older && list.size() < PAGE_SIZE) {
						list.add(item(a));
					}
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("title", find.get("title").getAsString());
				data.put("list", list);
				return Backend.ok(data);
			}
		});
		b.route("/api2/find/num", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Article a = articles.get(req.get("id"));
				if (a == null) {
					return Backend.fail(1, "文章不存在");
				}
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				data.put("praise", String.valueOf(a.praise));
				data.put("commentCount", a.commentCount);
				// canPraise is always 1 here, whatever the user has praised before.
				data.put("canPraise", 1);
				return Backend.ok(data);
			}
		});
		b.route("/api2/find/ajaxAddPraise", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Article a = articles.get(req.get("aid"));
				if (a == null) {
					return Backend.fail(1, "文章不存在");
				}
				// Any add above 0 counts as a like; anything else, including a missing add
				// (default 0), counts as an unlike, and praise never drops below 0.
				int add = req.getInt("add", 0) > 0 ? 1 : -1;
				a.praise = Math.max(0, a.praise + add);
				Map<String, Object> reply = Backend.ok(null);
				reply.put("canPraise", add > 0 ? 0 : 1);
				reply.put("praise", String.valueOf(a.praise));
				return reply;
			}
		});
		b.route("/api2/find/ajaxArticleComment", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				Article a = articles.get(req.get("aid"));
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				if (a == null) {
					return Backend.fail(1, "文章不存在");
				}
				a.comments.add(u.uid + ":" + req.get("content"));
				a.commentCount++;
				Map<String, Object> reply = Backend.ok(null);
				reply.put("num", a.commentCount);
				return reply;
			}
		});
		b.route("/api2/find/ShareStatistics", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				return "ok";
			}
		});
	}

	private static Map<String, Object> item(Article a) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", String.valueOf(a.id));
		m.put("articleInfoUrl", a.seed.get("articleInfoUrl").getAsString());
		m.put("img", a.seed.get("img").getAsString());
		m.put("title", a.seed.get("title").getAsString());
		m.put("keywords", a.seed.get("keywords"));
		m.put("commentCount", a.commentCount);
		m.put("praise", String.valueOf(a.praise));
		m.put("subtitle", a.seed.get("subtitle").getAsString());
		m.put("visitation", a.seed.get("visitation").getAsInt());
		m.put("articleImageAddPraise", 0);
		return m;
	}
}
