// Stand-in for the app's server (https://www.app-server.example): the old-style activities, their
// consults, travellers, enrolment orders and the leader's lines, publishing, approvals and albums.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.AccountRoutes.fail;
import static stubserver.AccountRoutes.message;
import static stubserver.StubServer.NEED;
import static stubserver.StubServer.OPT;
import static stubserver.StubServer.obj;
import static stubserver.Store.cursor;
import static stubserver.Store.ids;
import static stubserver.Store.json;
import static stubserver.Store.num;
import static stubserver.Store.str;

/**
 * Activities ("actives", by aci) keep times in milliseconds and status 1 while published; the
 * enrolling, closed, running and finished states follow from the clock. Their orders live with
 * the other orders ("orders", type 1, times in seconds) under the Order statuses 1 to 12
 * (20 deleted).
 */
final class ActiveRoutes {
	private ActiveRoutes() {
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/** 1 enrolling, 2 enrolment closed, 4 running, 5 finished; other states as stored. */
	static long status(JsonObject a) {
		long s = num(a, "status"), t = now();
		return s != 1 ? s : t > num(a, "acet") ? 5 : t > num(a, "acst") ? 4 : t > num(a, "acert") ? 2 : 1;
	}

	/** An order that holds its seats (not refunded, cancelled or deleted). */
	private static boolean holds(JsonObject o) {
		long s = num(ContentRoutes.order(o), "status");
		return s != 8 && s != 10 && s != 20;
	}

	private static List<JsonObject> orders(Store st, Object... kv) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : st.where("orders", kv)) {
			if (num(o, "type") == 1 && num(ContentRoutes.order(o), "status") != 20) {
				out.add(o);
			}
		}
		return out;
	}

	static JsonObject active(Store st, JsonObject a, JsonObject me) {
		JsonObject v = a.deepCopy(), leader = st.user(num(a, "acli"));
		if (leader != null) {
			v.addProperty("acln", str(leader, "un"));
			v.addProperty("acliu", str(leader, "iu"));
		}
		v.addProperty("status", status(a));
		v.add("line_info", st.find("active_lines", "id", num(a, "line_id")));
		List<JsonObject> users = new ArrayList<>();
		int seats = 0, mine = 0;
		for (JsonObject o : orders(st, "activity_id", num(a, "aci"))) {
			if (holds(o)) {
				seats += o.getAsJsonArray("acea").size();
				mine += me != null && num(o, "buyer_id") == num(me, "ui") ? 1 : 0;
				JsonObject u = st.user(num(o, "buyer_id"));
				if (u != null && !users.contains(u)) {
					users.add(obj("ui", u.get("ui"), "un", u.get("un"), "iu", u.get("iu")));
				}
			}
		}
		v.add("acea", Store.arr(users));
		v.addProperty("acenu", seats);
		v.addProperty("enroll_num", seats);
		v.addProperty("aceed", mine > 0 ? 1 : 0);
		v.addProperty("lacc", st.where("actives", "acli", num(a, "acli")).size());
		v.addProperty("acsc", st.where("subscriptions", "aci", num(a, "aci")).size());
		v.addProperty("acsd", me != null && !st.where("subscriptions", "aci", num(a, "aci"), "ui", num(me, "ui")).isEmpty() ? 1 : 0);
		return v;
	}

	private static List<JsonObject> actives(Store st, List<JsonObject> list, JsonObject me) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject a : list) {
			out.add(active(st, a, me));
		}
		return out;
	}

	/** An order as the Order model reads it (times in milliseconds). */
	static JsonObject order(Store st, JsonObject o) {
		JsonObject v = ContentRoutes.order(o), a = st.find("actives", "aci", num(o, "activity_id"));
		JsonObject b = st.user(num(o, "buyer_id")), l = st.user(num(o, "leader_id"));
		v.addProperty("id", str(o, "order_id"));
		for (String k : new String[]{"create_time", "pay_time", "approve_time", "refund_time"}) {
			v.addProperty(k, num(o, k) * 1000);
		}
		v.add("activity_pic_url", a.get("acpu"));
		v.addProperty("activity_start_time", num(a, "acst"));
		v.addProperty("activity_end_time", num(a, "acet"));
		v.addProperty("in_cancel_deadline", now() < num(a, "cancel_deadline"));
		v.addProperty("buyer_name", str(b, "un"));
		v.addProperty("buyer_icon", str(b, "iu"));
		v.addProperty("leader_name", l == null ? str(a, "acln") : str(l, "un"));
		v.addProperty("leader_icon", str(l, "iu"));
		v.addProperty("leader_phone_num", str(a, "contact"));
		return v;
	}

	/** The caller's own order (as buyer, or as leader when leader is true). */
	private static JsonObject mine(Store st, StubServer.Req r, String key, boolean leader) {
		return first(orders(st, "order_id", r.need(key), leader ? "leader_id" : "buyer_id", r.ui()), "订单不存在");
	}

	/** Moves an order from one of the allowed states and tells the other side. */
	private static void move(Store st, JsonObject o, int to, String what, long tell, int... from) {
		for (int f : from) {
			if (num(o, "status") == f) {
				o.addProperty("status", to);
				message(st, tell, "订单" + what, "订单" + str(o, "order_id") + what, "order");
				return;
			}
		}
		throw fail("订单当前状态不能" + what);
	}

	private static JsonObject own(Store st, String col, String key, StubServer.Req r, String param) {
		return first(st.where(col, key, r.need(param), "ui", r.ui()), "记录不存在");
	}

	/** The first record found, or the refusal missing when there is none. */
	private static JsonObject first(List<JsonObject> l, String missing) {
		if (l.isEmpty()) {
			throw fail(missing);
		}
		return l.get(0);
	}

	private static JsonObject consult(Store st, JsonObject c) {
		JsonObject v = c.deepCopy(), u = st.user(num(c, "user_id"));
		v.addProperty("user_name", str(u, "un"));
		v.addProperty("user_icon", str(u, "iu"));
		List<JsonObject> reply = st.where("consults", "reply_id", num(c, "id"));
		v.add("consult_reply", reply.isEmpty() ? null : consult(st, reply.get(0)));
		return v;
	}

	static void install(final StubServer s) {
		final Store st = s.store;

		// ---- catalogue search and cities, a user's lists, subscriptions, shares, enrolments and line reviews
		s.on(OPT, "/activity/activity_of_keyword", r -> {
			String kw = r.need("ackw");
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : st.all("actives")) {
				if (status(a) == 1 && (str(a, "acn").contains(kw) || str(a, "sub_title").contains(kw))) {
					out.add(a);
				}
			}
			return obj("aca", actives(st, cursor(out, "aci", r.l("aci", 0), r.i("d", 1), 10), r.me));
		});
		// acst: starting from then; actad: a place in the line's city, title or scenery; actg: a tag id; pgi rows skipped, pgs rows
		s.on(OPT, "/activity/search", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : st.all("actives")) {
				JsonObject line = st.find("active_lines", "id", num(a, "line_id")), city = st.find("cities", "id", num(line, "city"));
				String where = str(city, "name") + " " + str(line, "title") + " " + str(line, "scenic");
				if (status(a) == 1 && num(a, "acst") >= r.l("acst", 0) && (r.s("actad") == null || where.contains(r.s("actad")))
						&& (r.s("actg") == null || ids(str(a, "acts")).contains(r.s("actg")))) {
					out.add(a);
				}
			}
			out = cursor(out, "aci", 0, 1, out.size());
			int from = Math.min(out.size(), Math.max(0, r.i("pgi", 0)));
			return obj("aca", actives(st, out.subList(from, Math.min(out.size(), from + Math.max(1, r.i("pgs", 10)))), r.me));
		});
		// the cities of the lines that activities open for enrolment go to
		s.on(OPT, "/activity/cities", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : st.all("actives")) {
				JsonObject city = st.find("cities", "id", num(st.find("active_lines", "id", num(a, "line_id")), "city"));
				if (status(a) == 1 && city != null && !out.contains(city)) {
					out.add(city);
				}
			}
			return obj("cities", out);
		});
		// a leader's activities (ui, or the caller's own)
		s.on(NEED, "/activity/listByUser", r -> obj("aca", actives(st, cursor(st.where("actives", "acli", r.l("ui", r.ui())), "aci",
				r.l("aci", 0), r.i("d", 1), 10), r.me)));
		s.on(NEED, "/activity/listUserEnroll", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : orders(st, "buyer_id", r.l("ui", r.ui()))) {
				JsonObject a = st.find("actives", "aci", num(o, "activity_id"));
				if (a != null && holds(o) && !out.contains(a)) {
					out.add(a);
				}
			}
			return obj("aca", actives(st, cursor(out, "aci", r.l("aci", 0), r.i("d", 1), 10), r.me));
		});
		s.on(NEED, "/activity/listUserSubscribe", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject sub : st.where("subscriptions", "ui", r.l("ui", r.ui()))) {
				JsonObject a = st.find("actives", "aci", num(sub, "aci"));
				if (a != null) {
					out.add(a);
				}
			}
			return obj("aca", actives(st, cursor(out, "aci", r.l("aci", 0), r.i("d", 1), 10), r.me));
		});
		// type 1: the journeys still to come or under way, 2: the finished ones
		s.on(NEED, "/activity/list_my_enroll", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : orders(st, "buyer_id", r.ui())) {
				JsonObject a = st.find("actives", "aci", num(o, "activity_id"));
				if (a != null && holds(o) && !out.contains(a) && (status(a) == 5) == (r.l("type", 1) == 2)) {
					out.add(a);
				}
			}
			return obj("activity_array", actives(st, cursor(out, "aci", r.l("activity_id", 0), r.i("direction", 1), 10), r.me));
		});
		s.on(NEED, "/activity/subscribe /activity/unsubscribe /activity/share", r -> {
			JsonObject a = st.find("actives", "aci", r.need("aci"));
			List<JsonObject> mine = st.where("subscriptions", "ui", r.ui(), "aci", r.s("aci"));
			if (a == null) {
				throw fail("活动不存在");
			}
			if (r.path.endsWith("/share")) {
				st.add("shares", "id", obj("ui", r.ui(), "aci", num(a, "aci"), "time", now()));
			} else if (r.path.endsWith("/unsubscribe")) {
				if (mine.isEmpty()) {
					throw fail("您未收藏该活动");
				}
				st.remove("subscriptions", mine);
			} else if (mine.isEmpty()) {
				st.add("subscriptions", "id", obj("ui", r.ui(), "aci", num(a, "aci"), "time", now()));
			} else {
				throw fail("您已收藏该活动");
			}
			return null;
		});
		// the travellers of the orders that hold seats, by buyer: aces 1 enrolled, 2 waiting for the leader's approval
		s.on(OPT, "/activity/listEnroll", r -> {
			JsonObject out = new JsonObject();
			for (JsonObject o : orders(st, "activity_id", r.need("aci"))) {
				long aces = num(o, "status") == 2 ? 2 : num(o, "status") != 1 && holds(o) ? 1 : 0;
				for (JsonElement e : aces == 0 ? new JsonArray() : o.getAsJsonArray("acea")) {
					JsonObject t = e.getAsJsonObject().deepCopy();
					t.addProperty("aces", aces);
					t.add("user", AccountRoutes.user(st, st.user(num(o, "buyer_id")), r.me));
					if (!out.has(str(o, "buyer_id"))) {
						out.add(str(o, "buyer_id"), new JsonArray());
					}
					out.getAsJsonArray(str(o, "buyer_id")).add(t);
				}
			}
			return obj("acea", out);
		});
		s.on(OPT, "/line/comment_list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : cursor(st.where("line_comments", "line_id", r.need("line_id")), "id", r.l("comment_id", 0), r.i("direction", 1), 10)) {
				JsonObject v = c.deepCopy(), u = num(c, "is_anonym") == 1 ? null : st.user(num(c, "user_id"));
				v.addProperty("user_name", u == null ? "匿名用户" : str(u, "un"));
				v.addProperty("user_icon", str(u, "iu"));
				out.add(v);
			}
			return obj("comment_array", out);
		});
		// one review per order of the buyer's that held its seats, each star from 1 to 5
		s.on(NEED, "/line/comment_add", r -> {
			JsonObject o = mine(st, r, "order_id", false), a = st.find("actives", "aci", num(o, "activity_id"));
			String content = r.need("content").trim();
			if (!holds(o) || num(o, "status") == 1 || !st.where("line_comments", "order_id", str(o, "order_id")).isEmpty()) {
				throw fail("该订单不能评价");
			}
			JsonObject c = obj("user_id", r.ui(), "activity_id", num(a, "aci"), "line_id", num(a, "line_id"), "order_id", str(o, "order_id"),
					"content", content, "pic_urls", r.s("pic_urls", ""), "is_anonym", r.l("is_anonym", 2), "like_num", 0, "time", now());
			for (String k : new String[]{"scenic_star", "experience_star", "service_star"}) {
				if (r.l(k, 0) < 1 || r.l(k, 0) > 5 || content.isEmpty()) {
					throw fail("请填写评分和评价内容");
				}
				c.addProperty(k, r.l(k, 0));
			}
			st.add("line_comments", "id", c);
			return null;
		});

		// ---- browsing, consults
		s.on(OPT, "/activity/filter_list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : st.all("actives")) {
				JsonObject line = st.find("active_lines", "id", num(a, "line_id"));
				long price = num(a, "accs"), max = r.l("max_price", 0);
				if (status(a) == 1 && (r.l("acti", 0) <= 0 || num(line, "city") == r.l("acti", 0))
						&& (r.s("acts") == null || ids(str(a, "acts")).contains(r.s("acts")))
						&& (r.l("acit", 0) <= 0 || num(a, "acit") == r.l("acit", 0))
						&& price >= r.l("min_price", 0) && (max <= 0 || price <= max)) {
					out.add(a);
				}
			}
			return obj("aca", actives(st, cursor(out, "aci", r.l("aci", 0), r.i("d", 1), 10), r.me));
		});
		s.on(OPT, "/activity/view", r -> {
			JsonObject a = st.find("actives", "aci", r.need("aci"));
			if (a == null) {
				throw fail("活动不存在");
			}
			return obj("ac", active(st, a, r.me));
		});
		s.on(OPT, "/activity/consult_list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject c : cursor(st.where("consults", "activity_id", r.need("activity_id"), "reply_id", 0), "id",
					r.l("consult_id", 0), r.i("direction", 1), 10)) {
				out.add(consult(st, c));
			}
			return obj("consult_array", out);
		});
		// a question from anyone; a reply (reply_id) only from the leader, once per question
		s.on(NEED, "/activity/consult_add", r -> {
			JsonObject a = st.find("actives", "aci", r.need("activity_id"));
			String content = r.need("content").trim();
			long reply = r.l("reply_id", 0);
			if (a == null || content.isEmpty()) {
				throw fail("请填写咨询内容");
			}
			if (reply > 0 && (num(a, "acli") != r.ui() || st.find("consults", "id", reply) == null
					|| !st.where("consults", "reply_id", reply).isEmpty())) {
				throw fail("只有领队能回复一次");
			}
			st.add("consults", "id", obj("activity_id", num(a, "aci"), "user_id", r.ui(), "reply_id", reply,
					"content", content, "time", now()));
			return null;
		});

		// ---- travellers and enrolment
		s.on(NEED, "/activity/list_customer", r -> obj("customer_array", st.where("customers", "ui", r.ui())));
		s.on(NEED, "/activity/add_customer /activity/edit_customer", r -> {
			JsonObject c = r.path.endsWith("edit_customer") ? own(st, "customers", "acei", r, "customer_id") : new JsonObject();
			String name = r.need("real_name"), phone = r.need("phone_num"), id = r.need("id_number");
			c.addProperty("ui", r.ui());
			c.addProperty("acern", name);
			c.addProperty("acen", name);
			c.addProperty("acec", phone);
			c.addProperty("aceg", r.l("gender", 0));
			c.addProperty("aceuin", id);
			return obj("customer_id", c.has("acei") ? c.get("acei") : st.add("customers", "acei", c).get("acei"));
		});
		s.on(NEED, "/activity/del_customer", r -> {
			st.all("customers").remove(own(st, "customers", "acei", r, "id"));
			return null;
		});
		// the price is counted here (children at the child price); a free activity needs no payment
		s.on(NEED, "/activity/enroll", r -> {
			JsonObject a = st.find("actives", "aci", r.need("aci"));
			if (a == null || status(a) != 1) {
				throw fail("活动不在报名中");
			}
			JsonElement people = json(r.need("acea"));
			JsonArray acea = people.isJsonArray() ? people.getAsJsonArray() : new JsonArray();
			JsonObject seen = active(st, a, r.me);
			if (acea.size() == 0) {
				throw fail("请至少填写一个报名人信息");
			}
			if (num(seen, "aceed") == 1) {
				throw fail("您已报名该活动");
			}
			if (num(seen, "acenu") + acea.size() > num(a, "acel")) {
				throw fail("报名人数已满");
			}
			long price = 0;
			for (JsonElement e : acea) {
				boolean child = num(e.getAsJsonObject(), "is_child") == 1 && num(a, "child_cost") > 0;
				price += num(a, child ? "child_cost" : "accs");
			}
			JsonObject o = st.add("orders", "id", obj("type", 1, "activity_id", num(a, "aci"), "activity_name", str(a, "acn"),
					"description", str(a, "acn"), "buyer_id", r.ui(), "leader_id", num(a, "acli"), "price", price,
					"status", price > 0 ? 1 : num(a, "need_approve") == 1 ? 2 : 3, "pay_way", 0, "create_time", now() / 1000,
					"aceep", r.s("aceep", ""), "aceepc", r.s("aceepc", ""), "email", r.s("email", ""), "acer", r.s("acer", ""), "acea", acea));
			o.addProperty("order_id", str(o, "id"));
			return ContentRoutes.payInfo(st, o);
		});
		s.on(NEED, "/activity/getActivityEnrolls", r -> {
			List<JsonObject> l = orders(st, "activity_id", r.need("aci"), "buyer_id", r.ui());
			if (l.isEmpty()) {
				throw fail("您未报名该活动");
			}
			JsonObject o = l.get(l.size() - 1);
			return obj("ace", obj("aceep", o.get("aceep"), "aceepc", o.get("aceepc"), "email", o.get("email"),
					"acer", o.get("acer"), "acea", o.get("acea")));
		});

		// ---- the buyer's orders (the wallet's list and pay keep their routes)
		final Object[] walletList = s.route("/order/list"), walletPay = s.route("/order/pay");
		s.on(NEED, "/order/list", r -> {
			if (r.s("type") == null) {
				return ((StubServer.Handler) walletList[1]).handle(r);
			}
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : orders(st, "buyer_id", r.ui())) {
				if (r.s("status") == null || num(ContentRoutes.order(o), "status") == r.l("status", 0)) {
					out.add(order(st, o));
				}
			}
			return obj("order_array", cursor(out, "id", r.l("order_id", 0), r.i("direction", 1), 10));
		});
		s.on(NEED, "/order/get", r -> {
			JsonObject o = mine(st, r, "ori", false);
			if (num(ContentRoutes.order(o), "status") != 1) {
				throw fail("订单当前状态不能支付");
			}
			return ContentRoutes.payInfo(st, o);
		});
		s.on(NEED, "/order/pay", r -> {
			List<JsonObject> l = orders(st, "order_id", r.need("order_id"), "buyer_id", r.ui());
			if (l.isEmpty()) {
				return ((StubServer.Handler) walletPay[1]).handle(r);
			}
			JsonObject o = l.get(0), a = st.find("actives", "aci", num(o, "activity_id"));
			if (num(ContentRoutes.order(o), "status") != 1) {
				throw fail("订单当前状态不能支付");
			}
			if (num(r.me, "pb") < num(o, "price")) {
				throw fail("余额不足");
			}
			r.me.addProperty("pb", num(r.me, "pb") - num(o, "price"));
			o.addProperty("pay_way", 3);
			o.addProperty("pay_time", now() / 1000);
			move(st, o, num(a, "need_approve") == 1 ? 2 : 3, "已支付", num(o, "leader_id"), 1);
			return null;
		});
		s.on(NEED, "/order/get_info", r -> {
			List<JsonObject> l = orders(st, "order_id", r.need("order_id"));
			if (l.isEmpty() || num(l.get(0), "buyer_id") != r.ui() && num(l.get(0), "leader_id") != r.ui()) {
				throw fail("订单不存在");
			}
			JsonObject o = l.get(0);
			JsonObject out = obj("order_info", order(st, o));
			for (String k : new String[]{"refund_reason", "refund_price", "refund_description", "refund_pic_urls", "order_approve_reson",
					"order_approve_description", "money_approve_description", "money_approve_pic_urls"}) {
				out.add(k, o.get(k));
			}
			return out;
		});
		// unpaid orders, and paid ones before the cancel deadline
		s.on(NEED, "/order/cancel", r -> {
			JsonObject o = mine(st, r, "ori", false), a = st.find("actives", "aci", num(o, "activity_id"));
			move(st, o, 10, "已取消", num(o, "leader_id"), now() < num(a, "cancel_deadline") ? new int[]{1, 2, 3} : new int[]{1});
			return null;
		});
		s.on(NEED, "/order/del", r -> {
			move(st, mine(st, r, "ori", false), 20, "已删除", r.ui(), 8, 10, 11);
			return null;
		});
		s.on(NEED, "/order/notice_leader", r -> {
			JsonObject o = mine(st, r, "order_id", false);
			if (num(o, "status") != 2) {
				throw fail("订单不在待审核状态");
			}
			message(st, num(o, "leader_id"), "请审核订单", "订单" + str(o, "order_id") + "等待您审核", "order");
			return null;
		});
		s.on(NEED, "/order/order_refund", r -> {
			JsonObject o = mine(st, r, "order_id", false);
			double price = Double.parseDouble(r.need("price"));
			if (r.l("reason", 0) <= 0 || price <= 0 || price > num(o, "price")) {
				throw fail("退款原因或金额不正确");
			}
			long before = num(o, "status");
			move(st, o, 6, "申请退款", num(o, "leader_id"), 2, 3, 4, 5);
			o.add("refund_price", json(r.need("price")));
			o.addProperty("refund_reason", r.l("reason", 0));
			o.addProperty("refund_description", r.s("description", ""));
			o.addProperty("refund_pic_urls", r.s("pic_urls", ""));
			o.addProperty("refund_time", now() / 1000);
			o.addProperty("status_before_refund", before);
			return null;
		});
		s.on(NEED, "/order/cancel_refund", r -> {
			JsonObject o = mine(st, r, "order_id", false);
			move(st, o, (int) num(o, "status_before_refund"), "已取消退款", num(o, "leader_id"), 6);
			return obj("order_status", o.get("status"));
		});

		// ---- the leader's orders
		s.on(NEED, "/order/get_leader_order_count", r -> {
			int[] n = new int[32];
			for (JsonObject o : orders(st, "leader_id", r.ui())) {
				n[(int) Math.min(31, num(ContentRoutes.order(o), "status"))]++;
			}
			return obj("wait_approve_num", n[2], "pay_num", n[3], "wait_refund_num", n[6], "refund_num", n[7]);
		});
		s.on(NEED, "/order/order_for_leader", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : orders(st, "leader_id", r.ui())) {
				if (r.l("ors", 0) <= 0 || num(ContentRoutes.order(o), "status") == r.l("ors", 0)) {
					out.add(order(st, o));
				}
			}
			return obj("ora", cursor(out, "id", r.l("ori", 0), r.i("d", 1), 10));
		});
		// status 1 passes the order, 2 refuses it (with a reason) and gives the money back
		s.on(NEED, "/order/order_approve", r -> {
			JsonObject o = mine(st, r, "order_id", true);
			boolean pass = r.l("status", 0) == 1;
			if (!pass && r.l("reason", 0) <= 0) {
				throw fail("请选择不通过原因");
			}
			move(st, o, pass ? 3 : 8, pass ? "审核通过" : "审核未通过", num(o, "buyer_id"), 2);
			o.addProperty("approve_time", now() / 1000);
			if (!pass) {
				o.addProperty("order_approve_reson", r.l("reason", 0));
				o.addProperty("order_approve_description", r.s("description", ""));
				o.add("refund_price", o.get("price"));
			}
			return null;
		});
		// status 1 agrees to a refund, 2 refuses it
		s.on(NEED, "/order/money_approve", r -> {
			JsonObject o = mine(st, r, "order_id", true);
			boolean pass = r.l("status", 0) == 1;
			move(st, o, pass ? 8 : 9, pass ? "已退款" : "退款被拒绝", num(o, "buyer_id"), 6);
			o.addProperty("money_approve_description", r.s("description", ""));
			o.addProperty("money_approve_pic_urls", r.s("pic_urls", ""));
			return null;
		});

		// ---- the leader's lines and activities
		s.on(NEED, "/activity/create_line", r -> {
			if (r.need("title").length() > 15 || r.l("city", 0) <= 0 || r.l("schedule", 0) <= 0) {
				throw fail("线路信息不完整");
			}
			JsonObject l = st.add("active_lines", "id", obj("ui", r.ui(), "title", r.s("title"), "city", r.l("city", 0),
					"scenic", r.s("scenic", ""), "schedule", r.l("schedule", 0), "description", r.need("description"),
					"create_time", now()));
			return obj("line_id", l.get("id"));
		});
		s.on(NEED, "/activity/list_line", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : cursor(st.where("active_lines", "ui", r.ui()), "id", r.l("line_id", 0), r.i("direction", 1), 10)) {
				JsonObject v = l.deepCopy();
				v.addProperty("use_time", st.where("actives", "line_id", num(l, "id")).size());
				out.add(v);
			}
			return obj("line_array", out);
		});
		s.on(NEED, "/activity/add", r -> {
			long acst = r.l("acst", 0), acet = r.l("acet", 0), acert = r.l("acert", 0);
			if (st.where("active_lines", "id", r.need("line_id"), "ui", r.ui()).isEmpty() || r.need("acn").length() > 15) {
				throw fail("线路或标题不正确");
			}
			if (acst <= now() || acet < acst || acert <= 0 || acert > acst || r.l("acel", 0) <= 0) {
				throw fail("活动时间或人数不正确");
			}
			JsonObject a = obj("acli", r.ui(), "status", 1, "line_id", r.l("line_id", 0));
			for (String k : new String[]{"acn", "sub_title", "acpu", "acts", "att", "child_des", "contact", "pic_urls", "cancel_info", "other_info"}) {
				a.addProperty(k, r.s(k, ""));
			}
			for (String k : new String[]{"acit", "accs", "child_cost", "acel", "acst", "acet", "acert", "cancel_deadline", "need_approve", "acpt"}) {
				a.addProperty(k, r.l(k, 0));
			}
			for (String k : new String[]{"scenic_info", "schedule_info", "cost_info", "equip_info", "set_info"}) {
				a.add(k, json(r.s(k)));
			}
			return obj("aci", st.add("actives", "aci", a).get("aci"));
		});
		s.on(NEED, "/activity/list_my_activity", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : st.where("actives", "acli", r.ui())) {
				if (status(a) == r.l("activity_status", 1)) {
					JsonObject v = active(st, a, r.me);
					v.addProperty("wait_approve_num", orders(st, "activity_id", num(a, "aci"), "status", 2).size());
					v.addProperty("wait_refund_num", orders(st, "activity_id", num(a, "aci"), "status", 6).size());
					out.add(v);
				}
			}
			return obj("activity_array", cursor(out, "aci", r.l("activity_id", 0), r.i("direction", 1), 10));
		});

		// ---- the leader's albums
		s.on(NEED, "/album/add", r -> {
			if (r.need("name").trim().isEmpty() || r.s("cover_url") == null) {
				throw fail("相册名称和封面不能为空");
			}
			return obj("album_id", st.add("albums", "id", obj("ui", r.ui(), "name", r.s("name"), "description", r.s("description", ""),
					"cover_url", r.s("cover_url"), "create_time", now())).get("id"));
		});
		s.on(NEED, "/album/list", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : st.where("albums", "ui", r.ui())) {
				JsonObject v = a.deepCopy();
				v.addProperty("album_num", st.where("album_pics", "album_id", num(a, "id")).size());
				out.add(v);
			}
			return obj("album_array", out);
		});

		// ---- the leader's drafts (draft_info as the app sends it, with the arrangements and cancel days)
		s.on(NEED, "/activity/add_draft", r -> {
			JsonElement info = json(r.need("draft_info"));
			if (!info.isJsonObject()) {
				throw fail("草稿内容不正确");
			}
			JsonObject d = r.s("draft_id") == null ? new JsonObject() : own(st, "drafts", "draft_id", r, "draft_id");
			d.addProperty("ui", r.ui());
			d.add("draft_info", info);
			d.addProperty("draftTime", now());
			if (!d.has("draft_id")) {
				st.add("drafts", "draft_id", d);
			}
			return obj("draft_id", d.get("draft_id"));
		});
		s.on(NEED, "/activity/list_my_draft", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject d : cursor(st.where("drafts", "ui", r.ui()), "draft_id", 0, 1, Integer.MAX_VALUE)) {
				JsonObject info = d.getAsJsonObject("draft_info").deepCopy();
				info.addProperty("acln", str(r.me, "un"));
				info.addProperty("acliu", str(r.me, "iu"));
				out.add(obj("draft_id", d.get("draft_id"), "draftTime", d.get("draftTime"), "draft_info", info, "status", 0,
						"arrange_info", info.remove("arrange_info"), "beforeCancelDay", info.remove("before_cancel_day")));
			}
			return obj("draft_array", out);
		});
		s.on(NEED, "/activity/del_draft", r -> {
			st.all("drafts").remove(own(st, "drafts", "draft_id", r, "draft_id"));
			return null;
		});

		// ---- a line's activities: a new arrangement is another activity on the line, copied from the one chosen
		s.on(NEED, "/activity/add_arrange", r -> {
			JsonObject a = myActive(st, r).deepCopy();
			long acst = r.l("acst", 0), acet = r.l("acet", 0), acert = r.l("acert", 0);
			if (acst <= now() || acet < acst || acert <= 0 || acert > acst) {
				throw fail("活动时间不正确");
			}
			a.remove("aci");
			a.addProperty("status", 1);
			for (String k : new String[]{"acst", "acet", "acert", "cancel_deadline", "need_approve", "acpt"}) {
				a.addProperty(k, r.l(k, 0));
			}
			a.add("set_info", json(r.s("set_info")));
			return obj("aci", st.add("actives", "aci", a).get("aci"));
		});
		s.on(OPT, "/activity/activity_of_line", r -> obj("activity_array",
				actives(st, cursor(st.where("actives", "line_id", r.need("line_id")), "aci", r.l("activity_id", 0), r.i("direction", 1), 10), r.me)));

		// ---- the leader's own activities: cancel before the start, delete while nobody holds a seat, unfreeze
		s.on(NEED, "/activity/cancel", r -> {
			JsonObject a = myActive(st, r);
			if (status(a) != 1 && status(a) != 2) {
				throw fail("活动当前状态不能取消");
			}
			a.addProperty("status", 6);
			a.addProperty("cancel_reason", r.need("cancel_reason"));
			a.addProperty("cancel_phone", r.s("phone_num", ""));
			a.addProperty("cancel_pic_urls", r.s("pic_urls", ""));
			return null;
		});
		s.on(NEED, "/activity/del", r -> {
			JsonObject a = myActive(st, r);
			for (JsonObject o : orders(st, "activity_id", num(a, "aci"))) {
				if (holds(o)) {
					throw fail("活动已有人报名，不能删除");
				}
			}
			st.all("actives").remove(a);
			return null;
		});
		s.on(NEED, "/activity/freeze_cancel", r -> {
			JsonObject a = myActive(st, r);
			if (num(a, "status") != 7) {
				throw fail("活动未被冻结");
			}
			a.addProperty("status", 1);
			return obj("activity_status", status(a));
		});

		// ---- the leader's orders by order number, activity, buyer or traveller name
		s.on(NEED, "/order/order_search", r -> {
			String key = r.need("keyword").trim();
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : orders(st, "leader_id", r.ui())) {
				JsonObject v = order(st, o);
				boolean hit = str(o, "order_id").contains(key) || str(o, "activity_name").contains(key) || str(v, "buyer_name").contains(key);
				for (JsonElement e : o.getAsJsonArray("acea")) {
					hit |= str(e.getAsJsonObject(), "acern").contains(key);
				}
				if (hit) {
					out.add(v);
				}
			}
			return obj("ora", cursor(out, "id", r.l("ori", 0), r.i("d", 1), 10));
		});

		// ---- the pictures of the leader's albums
		s.on(NEED, "/album/upload", r -> {
			JsonObject album = own(st, "albums", "id", r, "album_id");
			List<String> urls = new ArrayList<>();
			for (String u : r.s("pic_urls", "").split(",")) {
				if (!u.trim().isEmpty()) {
					urls.add(u.trim());
				}
			}
			if (urls.isEmpty()) {
				throw fail("请选择照片");
			}
			for (String u : urls) {
				st.add("album_pics", "pi", obj("album_id", num(album, "id"), "ui", r.ui(), "pic_url", u, "create_time", now()));
			}
			return null;
		});
		s.on(NEED, "/album/list_pics", r -> {
			JsonObject album = own(st, "albums", "id", r, "album_id");
			return obj("pic_array", cursor(st.where("album_pics", "album_id", num(album, "id")), "pi", r.l("pic_id", 0), r.i("direction", 1), 20));
		});
		s.on(NEED, "/album/del_pic", r -> {
			List<JsonObject> gone = new ArrayList<>();
			for (String id : ids(r.need("pic_ids"))) {
				gone.addAll(st.where("album_pics", "pi", id, "ui", r.ui()));
			}
			if (gone.isEmpty()) {
				throw fail("照片不存在");
			}
			st.remove("album_pics", gone);
			return null;
		});
	}

	/** The caller's own activity (activity_id). */
	private static JsonObject myActive(Store st, StubServer.Req r) {
		return first(st.where("actives", "aci", r.need("activity_id"), "acli", r.ui()), "活动不存在");
	}
}
