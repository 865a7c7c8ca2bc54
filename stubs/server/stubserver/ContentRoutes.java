// Stand-in for the app's server (https://www.app-server.example): home boards, travel notes,
// likes, comments and favourites on titled items, knots, outdoor lines, live walls, camp courses,
// orders, vouchers, goods, media and versions.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static stubserver.AccountRoutes.fail;
import static stubserver.AccountRoutes.message;
import static stubserver.StubServer.NEED;
import static stubserver.StubServer.OPEN;
import static stubserver.StubServer.OPT;
import static stubserver.StubServer.obj;
import static stubserver.Store.cursor;
import static stubserver.Store.ids;
import static stubserver.Store.json;
import static stubserver.Store.maxPage;
import static stubserver.Store.num;
import static stubserver.Store.page;
import static stubserver.Store.str;

final class ContentRoutes {
	private ContentRoutes() {
	}

	static String md5(byte[] data) {
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/** Objects of a collection whose key is one of the ids, in the order asked. */
	static List<JsonObject> byIds(Store st, String col, String key, List<String> ids) {
		List<JsonObject> out = new ArrayList<>();
		for (String id : ids) {
			JsonObject o = st.find(col, key, id);
			if (o != null) {
				out.add(o);
			}
		}
		return out;
	}

	static JsonObject youji(Store st, JsonObject y, JsonObject me) {
		JsonObject v = y.deepCopy();
		v.remove("ui");
		JsonObject author = st.user(num(y, "ui"));
		if (author != null) {
			v.addProperty("create_id", str(author, "ui"));
			v.addProperty("create_user", str(author, "un"));
			v.addProperty("icon_url", str(author, "iu"));
		}
		JsonObject cat = st.find("youji_categories", "id", num(y, "category_id"));
		v.addProperty("category", str(cat, "category"));
		v.addProperty("collect_num", st.where("favorites", "type", 3, "target_id", str(y, "id")).size());
		v.addProperty("collected", me != null && !st.where("favorites", "type", 3, "target_id", str(y, "id"), "ui", num(me, "ui")).isEmpty() ? 1 : 0);
		return v;
	}

	static List<JsonObject> youjis(Store st, List<JsonObject> list, StubServer.Req r) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject y : cursor(list, "id", r.l("youji_id", 0), r.i("direction", 1), 10)) {
			out.add(youji(st, y, r.me));
		}
		return out;
	}

	/**
	 * One page of comments shown oldest first, as the comment panels page them (they append each
	 * page and ask again from their last id): with no cursor the first items, with direction 1 the
	 * items after (newer than) the cursor id, with direction 0 the ones before (older).
	 */
	static List<JsonObject> oldestFirst(List<JsonObject> list, String key, long from, int direction, int size) {
		List<JsonObject> sorted = cursor(list, key, 0, 1, Integer.MAX_VALUE);
		Collections.reverse(sorted);
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : sorted) {
			long v = num(o, key);
			if (from <= 0 || (direction == 0 ? v < from : v > from)) {
				out.add(o);
			}
		}
		return new ArrayList<>(direction == 0 && from > 0 ? out.subList(Math.max(0, out.size() - size), out.size()) : out.subList(0, Math.min(size, out.size())));
	}

	/** Live record types by the number the app posts (0 push … 5 video), stored as the codes LiveInfo reads. */
	static final List<String> LIVE_TYPES = java.util.Arrays.asList("", "text", "fullImage", "groupImage", "audio", "video");

	/** Notes others may read: approved ones, plus the caller's own. */
	static boolean visible(JsonObject y, StubServer.Req r) {
		return num(y, "approve_state") == 2 || r.me != null && num(y, "ui") == r.ui();
	}

	/** An order as the lists and detail screens read it; unpaid orders lapse after two hours. */
	static JsonObject order(JsonObject o) {
		if (num(o, "status") == 1 && System.currentTimeMillis() / 1000 - num(o, "create_time") > 7200) {
			o.addProperty("status", 10);
		}
		return o.deepCopy();
	}

	/** A camp order in one of the paid states (3, 4, 12). */
	static boolean paid(JsonObject o) {
		long status = num(order(o), "status");
		return status == 3 || status == 4 || status == 12;
	}

	/** An order as the bearcamp screens read it (BearOrder): type as a number, 1 course, 2 outing, 3 goods. */
	static JsonObject bearOrder(JsonObject o) {
		JsonObject v = order(o);
		v.addProperty("type", 1 + java.util.Arrays.asList("outing_course", "xing_act", "outing_store").indexOf(str(o, "type")));
		return v;
	}

	/** What the pay SDKs are handed for an unpaid order; this stand-in takes no payment, the order stays unpaid. */
	static JsonObject payInfo(Store st, JsonObject o) {
		String no = str(o, "order_id");
		return obj("order_id", no, "out_trade_no", no, "out_trade_price", str(o, "price"), "subject", o.get("activity_name"),
				"body", str(o, "description"), "partner", "", "seller", "", "private_key", "", "notify_url", "",
				"appid", "", "partnerid", "", "prepayid", "prepay_" + no, "noncestr", st.secret(), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
				"package", "Sign=WXPay", "sign", "");
	}

	static float voucherOff(JsonObject v, float price) {
		String value = str(v, "grade_value");
		try {
			if (num(v, "grade") == 1) {
				return Float.parseFloat(value);
			} else if (num(v, "grade") == 2) {
				String[] a = value.split("-");
				return price > Float.parseFloat(a[0]) ? Float.parseFloat(a[1]) : 0;
			} else if (num(v, "grade") == 3) {
				return price * (1 - Float.parseFloat(value) / 100f);
			}
		} catch (RuntimeException e) {
			return 0;
		}
		return 0;
	}

	/** 0 unused, 1 used, 2 expired. */
	static int voucherState(JsonObject v) {
		return num(v, "state") == 1 ? 1 : num(v, "end_time") < System.currentTimeMillis() ? 2 : 0;
	}

	static void install(final StubServer s) {
		final Store st = s.store;

		s.on(OPEN, "/outingman/version", r -> {
			JsonObject best = null;
			for (JsonObject v : st.where("versions", "ost", r.s("ost", "android"))) {
				best = best == null || num(v, "version") > num(best, "version") ? v : best;
			}
			if (best == null) {
				throw fail("没有版本信息");
			}
			return obj("version", best);
		});
		s.on(OPT, "/mainboard/getlist", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject b : st.where("boards", "a", r.l("a", 1))) {
				if (num(b, "mi") > r.l("mi", 0)) {
					out.add(b);
				}
			}
			return obj("lmm", out);
		});
		s.on(OPT, "/mainboard/getblock", r -> {
			JsonObject b = st.find("boards", "mi", r.l("mi", 0));
			if (b == null) {
				throw fail("板块不存在");
			}
			return obj("bm", b);
		});

		// ---- travel notes
		s.on(OPT, "/youji/category/list", r -> obj("category_list", st.all("youji_categories")));
		s.on(OPT, "/youji/list", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject y : st.all("youjis")) {
				if (visible(y, r) && (r.s("category_id") == null || str(y, "category_id").equals(r.s("category_id")))
						&& (r.s("user_id") == null || str(y, "ui").equals(r.s("user_id")))) {
					list.add(y);
				}
			}
			return obj("youji_list", youjis(st, list, r));
		});
		s.on(OPT, "/youji/app/list_by_user", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject y : st.where("youjis", "ui", r.need("user_id"))) {
				if (visible(y, r)) {
					list.add(y);
				}
			}
			return obj("youji_list", youjis(st, list, r), "youji_count", list.size());
		});
		s.on(OPT, "/youji/list_by_id", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject y : byIds(st, "youjis", "id", ids(r.need("youji_ids")))) {
				out.add(youji(st, y, r.me));
			}
			return obj("youji_list", out);
		});
		s.on(OPT, "/youji/readNum/add", r -> {
			JsonObject y = st.find("youjis", "id", r.need("youji_id"));
			if (y == null) {
				throw fail("游记不存在");
			}
			y.addProperty("read_num", num(y, "read_num") + 1);
			return null;
		});
		s.on(NEED, "/youji/app_create", r -> {
			if (st.find("youji_categories", "id", r.need("category")) == null) {
				throw fail("分类不存在");
			}
			st.add("youjis", "id", obj("ui", r.ui(), "title", r.need("title"), "cover_image", r.s("cover_image", ""),
					"category_id", r.l("category", 0), "content", r.need("content"), "time", r.l("send_time", System.currentTimeMillis()),
					"send_type", r.l("send_type", 1), "layout_type", 1, "approve_state", 2, "read_num", 0, "platform", r.s("platform", "")));
			return null;
		});
		s.on(NEED, "/youji/app_delete", r -> {
			List<JsonObject> l = st.where("youjis", "id", r.need("youji_id"), "ui", r.ui());
			if (l.isEmpty()) {
				throw fail("只能删除自己的游记");
			}
			st.remove("youjis", l);
			return null;
		});
		// the old favourites of notes (YoujiCollectActivity): the same store as favourites of type 3
		s.on(NEED, "/youji/my_collection", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject f : st.where("favorites", "ui", r.ui(), "type", 3)) {
				JsonObject y = st.find("youjis", "id", str(f, "target_id"));
				if (y != null) {
					list.add(y);
				}
			}
			return obj("youji_list", youjis(st, list, r));
		});
		s.on(NEED, "/youji/collect", r -> {
			if (st.find("youjis", "id", r.need("youji_id")) == null) {
				throw fail("游记不存在");
			}
			if (st.where("favorites", "ui", r.ui(), "type", 3, "target_id", r.s("youji_id")).isEmpty()) {
				st.add("favorites", "id", obj("ui", r.ui(), "type", 3, "target_id", r.s("youji_id"), "time", System.currentTimeMillis() / 1000d));
			}
			return null;
		});
		s.on(NEED, "/youji/uncollect", r -> {
			st.remove("favorites", st.where("favorites", "ui", r.ui(), "type", 3, "target_id", r.need("youji_id")));
			return null;
		});

		// ---- likes and floor comments on titled items (youji_<id>, knot_..., ...)
		s.on(NEED, "/outing/like_sys/like", r -> {
			AccountRoutes.like(st, r, r.need("title"));
			return null;
		});
		s.on(NEED, "/outing/like_sys/cancel", r -> {
			st.remove("likes", st.where("likes", "target", r.need("title"), "ui", r.ui()));
			return null;
		});
		s.on(OPT, "/outing/like_sys/num_list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (String t : ids(r.need("titles"))) {
				out.add(obj("title", t, "like_count", st.where("likes", "target", t).size(),
						"is_like", r.me != null && !st.where("likes", "target", t, "ui", r.ui()).isEmpty() ? 1 : 0));
			}
			return obj("num_list", out);
		});
		s.on(OPT, "/outing/like_sys/like_list", r -> {
			List<JsonObject> likes = cursor(st.where("likes", "target", r.need("title")), "li", 0, 1, Integer.MAX_VALUE);
			List<JsonObject> out = new ArrayList<>();
			boolean after = r.s("uid") == null;
			for (JsonObject l : likes) {
				if (after && out.size() < 20) {
					out.add(obj("like_uid", str(l, "ui"), "like_time", num(l, "time")));
				}
				after = after || str(l, "ui").equals(r.s("uid"));
			}
			return obj("like_count", likes.size(), "like_list", out,
					"is_like", r.me != null && !st.where("likes", "target", r.s("title"), "ui", r.ui()).isEmpty() ? 1 : 0);
		});
		s.on(OPT, "/outing/comment/num_list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (String t : ids(r.need("titles"))) {
				out.add(obj("title", t, "max_floor", st.where("floors", "title", t).size()));
			}
			return obj("num_list", out);
		});
		s.on(OPT, "/outing/comment/floor_list", r -> {
			List<JsonObject> all = st.where("floors", "title", r.need("title"));
			return obj("comment_list", oldestFirst(all, "floor", r.l("floor", 0), r.i("direction", 1), 20), "max_floor", all.size());
		});
		s.on(NEED, "/outing/comment/add", r -> {
			List<JsonObject> all = st.where("floors", "title", r.need("title"));
			JsonObject c = obj("title", r.s("title"), "floor", all.size() + 1, "seq", all.size() + 1, "from", str(r.me, "ui"),
					"to", r.s("to", ""), "comment", r.need("comment"), "create_time", System.currentTimeMillis());
			return obj("comment_new", st.add("floors", "id", c));
		});

		// ---- the word filter the app asks on its own host (WordCheckHelper): the seed's sensitive words found in str
		s.on(OPEN, "/index.php/Home/Api/check", r -> {
			List<JsonObject> found = new ArrayList<>();
			for (JsonObject w : st.all("sensitive_words")) {
				if (r.s("str", "").contains(str(w, "word"))) {
					found.add(obj("word", str(w, "word")));
				}
			}
			return obj("data", obj("error", found));
		});

		// ---- favourites: type 1 user, 2 line, 3 note, 4 outing, 5 live wall, 6 knot, 7/8 knot videos
		s.on(NEED, "/outing/favorites/add", r -> {
			List<JsonObject> had = st.where("favorites", "ui", r.ui(), "type", r.need("type"), "target_id", r.need("target_id"));
			if (r.i("operator_type", 1) == 1) {
				if (had.isEmpty()) {
					st.add("favorites", "id", obj("ui", r.ui(), "type", r.l("type", 0), "target_id", r.s("target_id"), "time", System.currentTimeMillis() / 1000d));
				}
			} else {
				st.remove("favorites", had);
			}
			return null;
		});
		s.on(NEED, "/outing/favorites/list", r -> {
			JsonObject lists = new JsonObject();
			List<String> types = r.s("type_list") == null ? ids("1,2,3,4,5,6,7,8") : ids(r.s("type_list"));
			for (String t : types) {
				List<JsonObject> l = new ArrayList<>();
				for (JsonObject f : st.where("favorites", "ui", r.ui(), "type", t)) {
					l.add(obj("id", f.get("target_id"), "time", f.get("time"), "type", f.get("type")));
				}
				lists.add(t, Store.arr(l));
			}
			return obj("favorites_list", lists);
		});

		// ---- knots and live walls (knot videos, outing photos, course progress, flash sales)
		s.on(OPEN, "/lordara-h5/common-assets/data/knot_list.json", r -> obj("knot_list", st.all("knots")));
		s.on(OPT, "/outing/live/record_get", r -> {
			List<JsonObject> list = r.s("title") != null ? st.where("records", "title", r.s("title")) : byIds(st, "records", "id", ids(r.s("live_ids")));
			list = new ArrayList<>(list);
			list.sort(Store.newest("id"));
			if (r.i("desc", 1) == 0) {
				Collections.reverse(list);
			}
			return obj("record_list", page(list, r.i("page", 1), 10), "max_page", maxPage(list.size(), 10));
		});
		s.on(NEED, "/outing/live/record_update", r -> {
			if (r.s("record_id") != null) {
				List<JsonObject> l = st.where("records", "id", r.s("record_id"), "creator_id", r.ui());
				if (l.isEmpty()) {
					throw fail("只能删除自己的内容");
				}
				st.remove("records", l);
				return obj("record_id", r.s("record_id"));
			}
			int type = r.i("type", 0);
			JsonObject rec = st.add("records", "id", obj("title", r.need("title"), "type", type > 0 && type < LIVE_TYPES.size() ? LIVE_TYPES.get(type) : "", "content", r.need("content"),
					"creator_id", r.ui(), "time_point", System.currentTimeMillis() / 1000, "status", 1));
			return obj("record_id", str(rec, "id"));
		});

		// ---- outdoor lines and outings
		s.on(OPT, "/outingstrategy/home_page/show", r -> {
			List<JsonObject> all = new ArrayList<>();
			for (JsonObject a : st.all("activities")) {
				all.add(obj("id", str(a, "id"), "type", 2, "title", a.get("title"), "sub_title", a.get("sub_title"), "line_img", a.get("cover_url")));
			}
			for (JsonObject l : st.all("lines")) {
				all.add(obj("id", str(l, "id"), "type", 1, "title", l.get("title"), "sub_title", l.get("sub_title"), "line_img", l.get("line_img"),
						"tags", l.get("tags"), "total_level", l.get("total_level"), "travel_time", l.get("travel_time")));
			}
			return obj("model_list", page(all, r.i("page", 1), 10), "max_page", maxPage(all.size(), 10));
		});
		s.on(OPT, "/outingstrategy/app/activity_sys/activity_list", r -> {
			String idList = r.s("activity_id", r.s("acticity_id"));
			List<JsonObject> list = idList != null ? byIds(st, "activities", "id", ids(idList))
					: r.s("line_id") != null ? st.where("activities", "line_id", r.s("line_id")) : st.all("activities");
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : page(list, r.i("page", 1), 10)) {
				JsonObject v = a.deepCopy();
				v.remove("instruction");
				out.add(v);
			}
			return obj("activity_list", out, "max_page", maxPage(list.size(), 10));
		});
		s.on(OPT, "/outingstrategy/app/activity_sys/activity_instruction", r -> {
			JsonObject a = st.find("activities", "id", r.need("activity_id"));
			if (a == null) {
				throw fail("活动不存在");
			}
			return obj("info", a.get("instruction"));
		});
		s.on(OPT, "/outingstrategy/app/line_sys/line_list", r -> {
			List<JsonObject> list = r.s("id_list") != null ? byIds(st, "lines", "id", ids(r.s("id_list"))) : page(st.all("lines"), r.i("page", 1), 10);
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : list) {
				JsonObject v = l.deepCopy();
				for (String k : new String[]{"equip_ids", "start_point", "sign_list", "gps_url"}) {
					v.remove(k);
				}
				out.add(v);
			}
			return obj("line_list", out);
		});
		s.on(OPT, "/outingstrategy/app/line_sys/start_point", r -> line(st, r).getAsJsonObject("start_point").deepCopy());
		s.on(OPT, "/outingstrategy/app/line_sys/gps_sign_list", r -> {
			JsonObject l = line(st, r);
			return obj("sign_list", l.get("sign_list"), "gps_url", l.get("gps_url"));
		});
		s.on(OPT, "/outingstrategy/app/line_sys/equip_need", r -> {
			List<String> equipIds = ids(line(st, r).get("equip_ids").toString());
			List<JsonObject> equips = byIds(st, "equips", "id", equipIds);
			List<JsonObject> classes = new ArrayList<>();
			for (JsonObject e : equips) {
				JsonObject c = st.find("equip_classes", "id", num(e, "own"));
				if (c != null && !classes.contains(c)) {
					classes.add(c);
				}
			}
			return obj("class_list", classes, "equip_list", equips);
		});
		s.on(NEED, "/outingstrategy/app/my_equip", r -> {
			List<JsonObject> mine = st.where("my_equips", "ui", r.ui());
			return obj("equip_list", mine.isEmpty() ? new ArrayList<JsonObject>() : byIds(st, "equips", "id", ids(str(mine.get(0), "ids"))));
		});
		s.on(NEED, "/outingstrategy/app/update_my_equip", r -> {
			JsonElement ids = json(r.need("equip_list"));
			if (!ids.isJsonArray()) {
				throw fail("装备列表格式错误");
			}
			st.remove("my_equips", st.where("my_equips", "ui", r.ui()));
			st.add("my_equips", "id", obj("ui", r.ui(), "ids", ids));
			return null;
		});
		s.on(NEED, "/outingstrategy/app/line_sys/questionnaire", r -> {
			line(st, r);
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject q : st.where("questions", "line_id", r.s("line_id"))) {
				List<JsonObject> a = st.where("answers", "ui", r.ui(), "qid", num(q, "id"));
				out.add(obj("id", q.get("id"), "question", q.get("question"), "status", a.isEmpty() ? -1 : num(a.get(0), "value")));
			}
			return obj("question_list", out);
		});
		s.on(NEED, "/outingstrategy/app/line_sys/answer", r -> {
			JsonElement sheet = json(r.need("answer"));
			JsonElement answers = sheet.isJsonObject() ? json(str(sheet.getAsJsonObject(), "answers")) : null;
			if (answers == null || !answers.isJsonArray()) {
				throw fail("问卷格式错误");
			}
			for (JsonElement e : answers.getAsJsonArray()) {
				JsonObject a = e.getAsJsonObject();
				st.remove("answers", st.where("answers", "ui", r.ui(), "qid", num(a, "id")));
				st.add("answers", "id", obj("ui", r.ui(), "qid", num(a, "id"), "value", num(a, "value")));
			}
			st.add("answer_sheets", "id", obj("ui", r.ui(), "answer", sheet));
			return null;
		});

		installCourses(s, st);
	}

	static JsonObject line(Store st, StubServer.Req r) {
		JsonObject l = st.find("lines", "id", r.need("line_id"));
		if (l == null) {
			throw fail("线路不存在");
		}
		return l;
	}

	// ---- camp courses, orders, vouchers, goods and media

	private static JsonObject myOrder(Store st, StubServer.Req r) {
		List<JsonObject> l = st.where("orders", "order_id", r.need("order_id"), "buyer_id", r.ui());
		if (l.isEmpty() || num(l.get(0), "status") == 20) {
			throw fail("订单不存在");
		}
		order(l.get(0));
		return l.get(0);
	}

	/** Moves an order from one of the allowed states to another and tells its buyer. */
	private static void move(Store st, JsonObject o, int to, String what, int... from) {
		for (int f : from) {
			if (num(o, "status") == f) {
				o.addProperty("status", to);
				message(st, num(o, "buyer_id"), "订单" + what, "订单" + str(o, "order_id") + what, "order");
				return;
			}
		}
		throw fail("订单当前状态不能" + what);
	}

	private static void installCourses(StubServer s, final Store st) {
		s.on(NEED, "/bearcamp/enroll", r -> {
			List<JsonObject> courses = st.where("courses", "activity_id", r.need("activity_id"), "issues", r.need("issue"));
			JsonObject camp = st.find("camps", "activity_id", r.s("activity_id"));
			JsonElement members = json(r.need("members"));
			if (courses.isEmpty() || camp == null) {
				throw fail("该期课程不存在");
			}
			if (!members.isJsonArray() || members.getAsJsonArray().size() == 0) {
				throw fail("请填写报名人员");
			}
			float price = num(camp, "price") * members.getAsJsonArray().size(), off = 0;
			JsonObject voucher = null;
			if (r.s("voucher_id") != null && r.l("voucher_id", 0) > 0) {
				List<JsonObject> v = st.where("my_vouchers", "id", r.s("voucher_id"), "ui", r.ui());
				if (v.isEmpty() || voucherState(v.get(0)) != 0) {
					throw fail("优惠券不可用");
				}
				voucher = v.get(0);
				off += voucherOff(voucher, price);
			}
			JsonObject coupon = r.s("code") == null ? null : st.find("coupons", "code", r.s("code"));
			off += coupon == null ? 0 : num(coupon, "voucher");
			if (voucher != null) {
				voucher.addProperty("state", 1);
			}
			JsonObject o = st.add("orders", "id", obj("type", "outing_course", "goods", r.s("activity_id"), "activity_id", r.s("activity_id"),
					"activity_name", camp.get("activity_name"), "activity_pic_url", camp.get("activity_pic_url"), "course_id", courses.get(0).get("course_id"),
					"issue", r.s("issue"), "members", members, "cost_price", price, "benefit", String.valueOf(Math.min(off, price)),
					"price", Math.max(0, price - off), "end_price", Math.max(0, price - off), "status", 1, "pay_way", r.l("pay_way", 0),
					"buyer_id", r.ui(), "buyer_name", str(r.me, "un"), "buyer_icon", str(r.me, "iu"), "create_time", System.currentTimeMillis() / 1000,
					"description", str(camp, "activity_name") + " 第" + r.s("issue") + "期"));
			String no = str(o, "id");
			o.addProperty("order_id", no);
			message(st, r.ui(), "订单已提交", "订单" + no + "已提交，请在2小时内完成支付", "order");
			return payInfo(st, o);
		});
		s.on(NEED, "/order/pay", r -> {
			JsonObject o = myOrder(st, r);
			float price = num(o, "price");
			if (num(o, "status") != 1) {
				throw fail("订单当前状态不能支付");
			}
			if (num(r.me, "pb") < price) {
				throw fail("余额不足");
			}
			r.me.addProperty("pb", num(r.me, "pb") - price);
			o.addProperty("pay_time", System.currentTimeMillis() / 1000);
			move(st, o, 3, "已支付", 1);
			return null;
		});
		s.on(NEED, "/bearcamp/orderinfo", r -> obj("order_info", bearOrder(myOrder(st, r))));
		s.on(NEED, "/bearcamp/order_pay", r -> {
			JsonObject o = myOrder(st, r);
			if (num(o, "status") != 1) {
				throw fail("订单当前状态不能支付");
			}
			return payInfo(st, o);
		});
		// the old course order list: status filter, paged by order id
		s.on(NEED, "/bearcamp/orderlist", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject o : st.where("orders", "buyer_id", r.ui(), "type", "outing_course")) {
				JsonObject v = bearOrder(o);
				if (num(v, "status") != 20 && (r.s("status") == null || str(v, "status").equals(r.s("status")))) {
					list.add(v);
				}
			}
			return obj("order_array", cursor(list, "id", r.l("order_id", 0), r.i("direction", 1), 10));
		});
		s.on(NEED, "/outingman/order_list", r -> {
			List<String> states = ids(r.s("status"));
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject o : st.where("orders", "buyer_id", r.ui())) {
				JsonObject v = order(o);
				if (num(v, "status") != 20 && (states.isEmpty() || states.contains(str(v, "status")))) {
					list.add(v);
				}
			}
			list.sort(Store.newest("id"));
			return obj("order_list", page(list, r.i("page", 1), 10), "max_page", maxPage(list.size(), 10));
		});
		s.on(OPT, "/bearcamp/course_list", r -> obj("course_list", byIds(st, "camps", "activity_id", ids(r.need("course_ids")))));
		// type 1 cancel, 2 ask for a refund (comments = reason), 3 delete, 4 confirm
		s.on(NEED, "/bearcamp/operate_order", r -> {
			JsonObject o = myOrder(st, r);
			switch (r.i("type", 0)) {
				case 1:
					move(st, o, 10, "已取消", 1);
					break;
				case 2:
					o.addProperty("refund_description", r.s("comments", ""));
					o.addProperty("refund_time", System.currentTimeMillis() / 1000);
					move(st, o, 6, "已申请退款", 3, 12);
					break;
				case 3:
					move(st, o, 20, "已删除", 4, 5, 8, 10, 11);
					break;
				case 4:
					move(st, o, 4, "已完成", 2, 3, 12);
					break;
				default:
					throw fail("未知操作");
			}
			return obj("status", num(o, "status"));
		});
		s.on(NEED, "/outing_store/order_sys/sign_received", r -> {
			move(st, myOrder(st, r), 4, "已确认收货", 2);
			return null;
		});
		s.on(NEED, "/outing_store/order_sys/order_del", r -> {
			move(st, myOrder(st, r), 20, "已删除", 1, 4, 5, 8, 10, 11);
			return null;
		});
		s.on(NEED, "/outing_store/order_sys/refund_apply", r -> {
			JsonObject o = myOrder(st, r);
			o.addProperty("refund_description", r.s("reason", ""));
			if (num(o, "status") == 1) {
				move(st, o, 10, "已取消", 1);
			} else {
				move(st, o, 6, "已申请退款", 2, 3);
			}
			return null;
		});
		s.on(NEED, "/welfare/coupon_info", r -> {
			JsonObject c = st.find("coupons", "code", r.need("code"));
			if (c == null || num(c, "type") != r.l("type", 1)) {
				throw fail("优惠码无效");
			}
			return obj("voucher", c.get("voucher"));
		});

		// ---- my courses (from paid camp orders)
		s.on(NEED, "/bearcamp/my_courses", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : st.where("orders", "buyer_id", r.ui(), "type", "outing_course")) {
				JsonObject c = st.find("courses", "course_id", str(o, "course_id"));
				if (c != null && paid(o)) {
					JsonObject v = c.deepCopy();
					for (String k : new String[]{"notice", "teacher_ids", "material", "cer_pic_url", "survey_url2"}) {
						v.remove(k);
					}
					v.addProperty("id", str(o, "order_id"));
					v.addProperty("pay", num(o, "price"));
					v.add("members", o.get("members"));
					if (r.s("status") == null || str(v, "status").equals(r.s("status"))) {
						out.add(v);
					}
				}
			}
			return obj("courses", r.s("course_id") == null ? out : new ArrayList<JsonObject>());
		});
		s.on(NEED, "/bearcamp/notice", r -> course(st, r).getAsJsonObject("notice").deepCopy());
		s.on(OPT, "/bearcamp/teachers", r -> obj("teachers", byIds(st, "teachers", "id", ids(course(st, r).get("teacher_ids").toString()))));
		s.on(NEED, "/bearcamp/material", r -> {
			JsonArray all = course(st, r).getAsJsonArray("material");
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : all) {
				list.add(e.getAsJsonObject());
			}
			return obj("material", cursor(list, "id", r.l("fi", 0), r.i("d", 1), 20));
		});
		s.on(NEED, "/bearcamp/certificate", r -> {
			JsonObject c = null;
			List<JsonObject> orders = new ArrayList<>();
			if (r.s("course_id") == null && r.s("enroll_id") == null) {
				// asked with the token alone (BearTeacherCourseCardActivity): the caller's latest paid course that has ended
				for (JsonObject o : cursor(st.where("orders", "buyer_id", r.ui(), "type", "outing_course"), "create_time", 0, 1, Integer.MAX_VALUE)) {
					JsonObject oc = st.find("courses", "course_id", str(o, "course_id"));
					if (c == null && oc != null && num(oc, "status") == 5 && paid(o)) {
						c = oc;
						orders.add(o);
					}
				}
			} else {
				c = course(st, r);
				orders = st.where("orders", "order_id", r.need("enroll_id"), "buyer_id", r.ui());
			}
			if (orders.isEmpty() || num(c, "status") != 5) {
				throw fail("课程结业后才有证书");
			}
			JsonArray members = orders.get(0).getAsJsonArray("members");
			JsonArray others = new JsonArray();
			for (int i = 1; i < members.size(); i++) {
				others.add(str(members.get(i).getAsJsonObject(), "name"));
			}
			JsonArray stamps = new JsonArray();
			for (JsonObject t : byIds(st, "teachers", "id", ids(c.get("teacher_ids").toString()))) {
				stamps.add(str(t, "icon"));
			}
			return obj("name", str(members.get(0).getAsJsonObject(), "name"), "course_name", c.get("course_name"), "issues", c.get("issues"),
					"cer_id", "BC" + str(c, "course_id") + "-" + str(orders.get(0), "order_id"), "cer_id2", "BC" + str(c, "course_id"),
					"end_time", c.get("end_time"), "leader_stamp", stamps, "other_member", others.toString(),
					"pic_url", c.get("cer_pic_url"), "survey_url2", c.get("survey_url2"));
		});
		// classmates: the other buyers of paid orders of this course
		s.on(NEED, "/bearcamp/classmates", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : st.where("orders", "course_id", str(course(st, r), "course_id"), "type", "outing_course")) {
				JsonObject u = st.user(num(o, "buyer_id"));
				if (u != null && num(u, "ui") != r.ui() && paid(o)) {
					// age in whole years from the saved birthday (seconds, -1 unset); exp counts the camp courses they paid for
					long born = num(u, "birthday");
					String age = born == -1 ? "" : String.valueOf(java.time.Period.between(java.time.Instant.ofEpochSecond(born)
							.atZone(java.time.ZoneId.systemDefault()).toLocalDate(), java.time.LocalDate.now()).getYears());
					java.util.Set<String> courses = new java.util.HashSet<>();
					for (JsonObject theirs : st.where("orders", "buyer_id", num(u, "ui"), "type", "outing_course")) {
						if (paid(theirs)) {
							courses.add(str(theirs, "course_id"));
						}
					}
					out.add(obj("uid", num(u, "ui"), "nick_name", str(u, "un"), "icon", str(u, "iu"), "gender", num(u, "ug"),
							"age", age, "exp", String.valueOf(courses.size()),
							"is_friend", AccountRoutes.friend(st, r.ui(), num(u, "ui")) == null ? 0 : 1));
				}
			}
			return obj("students", out);
		});
		s.on(NEED, "/survey/detail", r -> {
			List<JsonObject> l = st.where("surveys", "ui", r.ui(), "course_id", r.need("course_id"), "idcard", r.s("id", ""), "type", r.s("type", "1"));
			if (l.isEmpty()) {
				throw fail("尚未填写");
			}
			return obj("survey_info", l.get(0).get("survey"));
		});
		s.on(NEED, "/survey/upload", r -> {
			JsonElement survey = json(r.need("survey"));
			if (!survey.isJsonObject()) {
				throw fail("问卷格式错误");
			}
			st.remove("surveys", st.where("surveys", "ui", r.ui(), "course_id", r.need("course_id"), "idcard", r.s("idCard", ""), "type", r.s("type", "1")));
			st.add("surveys", "id", obj("ui", r.ui(), "course_id", r.s("course_id"), "idcard", r.s("idCard", ""), "type", r.s("type", "1"), "survey", survey));
			return null;
		});
		s.on(OPT, "/bearcamp/leader/get", r -> {
			JsonObject l = st.find("leaders", "id", r.need("leader_id"));
			if (l == null) {
				throw fail("不是认证教练");
			}
			return obj("leader_info", l);
		});

		// ---- vouchers: seed offers are claimed into my_vouchers
		s.on(NEED, "/voucher/list_for_user", r -> obj("vouchers", cursor(claimable(st, r), "id", r.l("voucher_id", 0), r.i("direction", 1), 20)));
		s.on(NEED, "/voucher/get", r -> {
			JsonObject v = st.find("vouchers", "id", r.need("voucher_id"));
			if (v == null || num(v, "count") <= 0 || num(v, "end_time") < System.currentTimeMillis()) {
				throw fail("优惠券已领完或已过期");
			}
			if (!st.where("my_vouchers", "ui", r.ui(), "offer", num(v, "id")).isEmpty()) {
				throw fail("已经领取过了");
			}
			v.addProperty("count", num(v, "count") - 1);
			JsonObject mine = v.deepCopy();
			mine.remove("id");
			mine.addProperty("offer", num(v, "id"));
			mine.addProperty("ui", r.ui());
			mine.addProperty("state", 0);
			st.add("my_vouchers", "id", mine);
			return null;
		});
		s.on(NEED, "/voucher/my_vouchers", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject v : st.where("my_vouchers", "ui", r.ui())) {
				if (voucherState(v) == r.i("state", 0)) {
					out.add(v);
				}
			}
			return obj("vouchers", cursor(out, "id", r.l("voucher_id", 0), r.i("direction", 1), 20));
		});
		s.on(NEED, "/voucher/my_voucher_count", r -> {
			int[] n = new int[3];
			List<JsonObject> all = st.where("my_vouchers", "ui", r.ui());
			for (JsonObject v : all) {
				n[voucherState(v)]++;
			}
			// all_voucher_count is what the app shows on (and takes off) its "claim" tab: the offers still to claim
			return obj("all_voucher_count", claimable(st, r).size(), "voucher_unused_count", n[0], "voucher_used_count", n[1], "voucher_expired_count", n[2]);
		});

		// ---- goods (flash sales) and media columns
		s.on(OPT, "/outing_store/sale_sys/list", r -> obj("sale_list", byIds(st, "sales", "id", ids(r.need("sale_ids")))));
		s.on(OPT, "/outing_store/goods_sys/goods_detail", r -> obj("goods_list", byIds(st, "goods", "goods_id", ids(r.need("goods_ids")))));
		s.on(OPT, "/outing_store/goods_sys/goods_stock_list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (String id : ids(r.need("goods_ids"))) {
				out.addAll(st.where("goods_stock", "goods_id", id));
			}
			return obj("goods_stock_list", out);
		});
		s.on(OPT, "/outing/media/column_list", r -> obj("column_list", st.all("media_columns")));
		s.on(OPT, "/outing/media/column/media_list", r -> {
			JsonObject c = st.find("media_columns", "id", r.need("column_id"));
			List<JsonObject> nodes = new ArrayList<>();
			for (JsonElement e : c == null ? new JsonArray() : c.getAsJsonArray("nodes")) {
				nodes.add(e.getAsJsonObject());
			}
			return obj("nodes", cursor(nodes, "id", r.l("node_id", 0), r.i("direction", 1), 20));
		});
	}

	/** Voucher offers the caller can still claim. */
	static List<JsonObject> claimable(Store st, StubServer.Req r) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject v : st.all("vouchers")) {
			if (num(v, "count") > 0 && num(v, "end_time") > System.currentTimeMillis() && st.where("my_vouchers", "ui", r.ui(), "offer", num(v, "id")).isEmpty()) {
				out.add(v);
			}
		}
		return out;
	}

	static JsonObject course(Store st, StubServer.Req r) {
		JsonObject c = st.find("courses", "course_id", r.need("course_id"));
		if (c == null) {
			throw fail("课程不存在");
		}
		return c;
	}
}
