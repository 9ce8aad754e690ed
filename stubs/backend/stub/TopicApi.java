// Part of the backend stand-in (see Backend.java): the topics (保险堂) and their comments, newest
// first and by page, from the "topics" key of seed.json (each topic's comments listed newest first).
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TopicApi {
	private static final int PAGE_SIZE = 10;

	/** One topic: its id, title and comments, newest first. */
	public static class Topic {
		public String id, title;
		public final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	}

	/** The topics, newest first. */
	public final List<Topic> topics = new ArrayList<Topic>();

	public TopicApi(final Backend b) {
		for (JsonElement e : b.seed.getAsJsonObject("topics").getAsJsonArray("list")) {
			JsonObject o = e.getAsJsonObject();
			Topic t = new Topic();
			t.id = o.get("id").getAsString();
			t.title = o.get("title").getAsString();
			for (JsonElement c : o.getAsJsonArray("comments")) {
				JsonObject co = c.getAsJsonObject();
				t.comments.add(comment(co.get("content").getAsString(), co.get("username").getAsString(),
						co.get("create_time").getAsString(), co.get("img").getAsString()));
			}
			topics.add(0, t);
		}
		b.route("/api2/util/topicList", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				List<Object> res = new ArrayList<Object>();
				for (Topic t : page(topics, req)) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("id", t.id);
					m.put("title", t.title);
					res.add(m);
				}
				return res(res);
			}
		});
		b.route("/api2/util/topicCommontList", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Topic t = topic(req.get("tid"));
				if (t == null) {
					return Backend.fail(2, "话题不存在");
				}
				return res(new ArrayList<Object>(page(t.comments, req)));
			}
		});
		b.route("/api2/util/addTopicCommont", new Backend.Route() {
			@Override
			public Object handle(Backend.Req req) {
				Backend.User u = b.user(req);
				Topic t = topic(req.get("tid"));
				String content = req.get("content");
				if (u == null) {
					return Backend.fail(10, "请先登录");
				}
				if (t == null) {
					return Backend.fail(2, "话题不存在");
				}
				if (content == null || content.length() > 200) {
					return Backend.fail(1, "评论字数不能超过200字");
				}
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				t.comments.add(0, comment(content, u.nickname, time, u.headimgurl));
				return Backend.ok(null);
			}
		});
	}

	public Topic topic(String id) {
		for (Topic t : topics) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> all, Backend.Req req) {
		int page = Math.max(req.getInt("page", 1), 1);
		int from = Math.min((page - 1) * PAGE_SIZE, all.size());
		return all.subList(from, Math.min(from + PAGE_SIZE, all.size()));
	}

	private static Map<String, Object> res(List<Object> res) {
		Map<String, Object> m = Backend.ok(null);
		m.put("res", res);
		return m;
	}

	private static Map<String, Object> comment(String content, String username, String time, String img) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("content", content);
		m.put("username", username);
		m.put("create_time", time);
		m.put("img", img);
		return m;
	}
}
