/*
 * Holds the app's shared constants: integer status values, integer codes, size limits, two
 * millisecond durations, string keys for flags and caches, two action names, and many URL paths.
 * Every member is public static final, and the class has no state and no methods. Java copies
 * these constant values into every class that reads them, so classes built against an old value
 * keep that value until they are rebuilt. Most URLs are relative paths that start with a slash,
 * and one is an absolute base. Values that must stay unique should be checked against the whole
 * list before they are changed.
 */
package com.lordara.lordara.app;

/**
 * No constructor is declared, so Java supplies a public no-arg one. Nothing here needs an
 * instance, because every member is static.
 */
public class Constants {

    public static final String APP = "hwxq";

    /**
     * The six status values are all distinct: 1, 0 and 2 for the non-negative ones, and -10, -2
     * and -7 for the negative ones. A switch over them has no colliding cases, so a new status
     * must take an unused number such as -1 or 3.
     */
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAIL = 0;
    public static final int STATUS_NO_DATA = 2;
    public static final int STATUS_TOKEN_ERROR = -10;
    public static final int STATUS_NO_NET = -2;
    public static final int STATUS_NOT_LOGIN = -7;

    /**
     * Every CODE_ constant in the class has a different value. Together they cover 1 to 31 except
     * 26, 28 and 29, plus 44, plus 1001 to 1008 except 1005. Those gaps are the free numbers, and
     * any handler that switches on these codes depends on no two being equal.
     */
    public static final int CODE_CITY = 7;
    public static final int CODE_DESTINATION = 8;
    public static final int CODE_DESCRIPTION = 9;
    public static final int CODE_ADD_SCENIC = 11;
    public static final int CODE_SCENICS = 12;
    public static final int CODE_ADD_SCHEDULE = 13;
    public static final int CODE_SCHEDULES = 14;
    public static final int CODE_ADD_EQUIP = 15;
    public static final int CODE_EQUIP = 16;
    public static final int CODE_COSTS = 17;
    /**
     * Codes 1 to 4 appear after higher numbers in the file. Order in the file has no effect; only
     * the uniqueness of the value matters.
     */
    public static final int CODE_CAMERA = 1;
    public static final int CODE_ALBUM = 2;
    public static final int CODE_CROP = 3;
    public static final int CODE_CROP_PICTURE = 4;
    public static final int CODE_PHOTOS = 10;
    public static final int CODE_ADDRESS = 19;
    public static final int CODE_BMAP_CHOOSE_CENTER = 30;

    public static final int CODE_EDIT = 18;

    public static final int CODE_PAY = 6;
    public static final int CODE_VIDEO = 5;

    public static final int CODE_ADD_LINE = 20;
    public static final int CODE_ADD_ARRANGE = 21;
    public static final int CODE_ADD_CUSTOMER = 22;
    public static final int CODE_ADD_CUSTOMERS = 23;
    public static final int CODE_ORDER_REFRESH = 24;
    public static final int CODE_CHOOSE_ACTIVE = 25;
    /**
     * The value 44 stands apart from the 20 to 31 run around it, so extending that run up to 43
     * will not clash with it.
     */
    public static final int CODE_FINISH = 44;
    public static final int CODE_EDIT_ACTIVE_DRAFT = 27;
    public static final int CODE_ORDER_PAY = 31;
    /**
     * The 1000-range codes are kept apart from the small ones. 1004 is listed before 1001, but the
     * values still run 1001 to 1008 with 1005 unused and none repeated.
     */
    public static final int CODE_CROP_IMAGE = 1004;
    public static final int CODE_SELECT_VIDEO = 1001;
    public static final int CODE_SELECT_LOCATION_VIDEO = 1002;
    public static final int CODE_PUSH_YOUJI = 1003;
    public static final int CODE_SELECT_LOCATION_YOUJI = 1006;
    public static final int CODE_YOUJI_REFRESH = 1007;
    public static final int CODE_KNOT_REFRESH = 1008;

    /**
     * These limits are plain ints with no unit attached. PAGE_SIZE must stay above zero for any
     * division or page arithmetic done with it.
     */
    public static final int MAX_PIC_SIZE = 9;
    public static final int PIC_MAX_WIDTH = 1600;
    public static final int PAGE_SIZE = 10;

    /**
     * The field is long but the literal is an int: 48 hours is 172,800,000 ms, below
     * Integer.MAX_VALUE of 2,147,483,647. A span of 25 days, which is 2,160,000,000 ms, will not
     * compile as a plain int literal and needs the L suffix. An int expression such as
     * 25*24*60*60*1000 would silently wrap to a negative number before being widened.
     */
    public static final long ORDER_APPROVE_TIME = 172800000;//48小时
    /**
     * This is 120 hours against the 48 above, so 2.5 times ORDER_APPROVE_TIME. Adding either value
     * to a millisecond timestamp stays in long arithmetic because both fields are long.
     */
    public static final long ORDER_REFUND_APPROVE_TIME = 432000000;//5天，5*24*60*60*1000

    /**
     * These flag and error keys are five distinct strings, so any map or store keyed by them keeps
     * separate entries. Renaming a value leaves whatever was stored under the old string
     * unreachable.
     */
    public static final String FIRST_IN = "firstIn";
    public static final String FIRST_FI = "firstFi";
    public static final String JSON_ERROR = "jsonError";
    public static final String NET_ERROR = "netError";
    public static final String NO_NET_ERROR = "noNetError";

    /**
     * Cache keys match only as exact strings. Changing one here means data already written under
     * the old value is no longer found by code reading the new one.
     */
    public static final String CACHE_LABEL_HISTORY = "label_history";
    public static final String CACHE_ACTIVESET_HISTORY = "active_set_history";
    public static final String CACHE_FEED_DRAFT = "feed_draft";
    public static final String CACHE_FEED_PUBLISH = "feed_publish";
    public static final String CACHE_YOUJI_DRAFT = "youji_draft";
    public static final String CACHE_ACTIVE_DRAFT = "feed_draft";

    /**
     * Conversation and chat caches use separate keys, so clearing one by key leaves the other in
     * place.
     */
    public static final String CACHE_CONVERSATION = "conversation_cache";
    public static final String CACHE_CHAT = "chat_cache";




    public static final String SERVICE_CONTACT = "4000000000";


    /**
     * Because this is a compile-time true, an if on it is always taken. Setting it to false lets
     * Java treat such blocks as conditionally compiled-out code rather than unreachable-code
     * errors.
     */
    public static final boolean DEBUG = true;

    /**
     * Both action names are distinct strings matched as a whole. Code that produces or matches
     * them should reference these fields rather than repeat the literals.
     */
    public static final String ACTION_HEARTBEAT = "action_heartbeat";
    public static final String ACTION_TICK = "action_tick";





    /**
     * Page paths carry no host and begin with a slash. A base joined to them by concatenation
     * should not end in a slash, or the result contains a double slash before lordara-h5.
     */
    public static final String URL_OUTDOORS_H5_WEB_TRAINING_CAMP_LIST_OUTING_URL = "/lordara-h5/web-training-camp-list/outinglist.html";//静态
    /**
     * This path already holds a query string, so any extra parameter must be joined with an
     * ampersand, giving for example index.html?type=bear&id=5. A second question mark would make
     * the type value read bear?id=5 instead.
     */
    public static final String URL_OUTDOORS_H5_WEB_TRAINING_CAMP_LIST_BEAR_URL = "/lordara-h5/web-new-training-list/index.html?type=bear";//静态

    /**
     * Unlike its neighbours, this path has no file name and no trailing slash. Appended text
     * therefore joins the last segment directly unless it begins with a slash or a question mark.
     */
    public static final String URL_OUTDOORS_H5_ACTIVITY_SHARE_URL = "/sharing/web-orangutan-outdoors-activity";//代参数
    public static final String URL_OUTDOORS_H5_WEB_PAY_URL = "/shop-mobile/web-pay/index.html";//静态

    //    订单列表
    public static final String URL_OUTDOORS_H5_ORDER_GOODS_INFO_URL = "/shop-mobile/web-order-list/info.html";//代参数

    //结绳页面地址h5
    public static final String URL_OUTDOORS_H5_KNOT_INFO_URL = "/lordara-h5/web-knot-info/index.html";//静态
    public static final String URL_OUTDOORS_H5_KNOT_INFO_SHARE_URL = "/lordara-h5/web-knot-info/index.html";//静态
    public static final String URL_OUTDOORS_H5_KNOT_APPLY_VIDEO_INFO_SHARE_URL = "/sharing/web-knot-apply-video/index.html";//静态
    //    活动申请成功订单
    public static final String URL_OUTDOORS_H5_ORDER_ACTIVTY_INFO_URL = "/lordara-h5/web-huo-dong-xin-xi-tian-xie/result.html";//静态

    /**
     * It shares a directory with the order result page above: index.html here and result.html
     * there.
     */
    public static final String URL_OUTDOORS_H5_ACTIVITY_APPLY_URL = "/lordara-h5/web-huo-dong-xin-xi-tian-xie/index.html";//静态

    //户外活动线下活动现场直播
    public static final String URL_OUTDOORS_H5_ACTIVITY_LIVE_SHARE_URL = "/sharing/web-share-activityLive/index.html";//静态

    //我的装备
    public static final String URL_OUTDOORS_MY_EQUIPMENT = "/lordara-h5/web-wo-de-zhuang-bei-ku/index.html";

    // 户外线上装备库
    public static final String URL_OUTDOORS_H5_EQUIPMENT_LIST = "KNOT_INFO";

    /**
     * This share page lives under the /sharing/ prefix, like the other share paths, not under
     * /lordara-h5/.
     */
    public static final String URL_OUTDOORS_H5_SHARE_URL = "/sharing/web-xing-hu-wai/index.html";

    // 行程介绍
    public static final String URL_OUTDOORS_H5_ACTIVITY_INTRODUCTION = "/lordara-h5/web-huo-dong-xing-cheng-jie-shao/index.html";
    // 文体活动时间和说明
    public static final String URL_OUTDOORS_H5_ACTIVITY_EXPLIAN = "/lordara-h5/web-huo-dong-shuo-ming/index.html";
    // 沿途意境风景
    public static final String URL_OUTDOORS_H5_ACTIVITY_SCENERY = "/lordara-h5/web-huo-dong-feng-jing-te-se/index.html";
    // 户外攻略icon
    public static final String URL_OUTDOORS_HOMEPAGE = "/outingstrategy/home_page/show";
    // 户外攻略活动列表
    public static final String URL_OUTDOORS_ACTIVITY_LIST = "/outingstrategy/app/activity_sys/activity_list";
    // 户外攻略活动介绍
    public static final String URL_OUTDOORS_ACTIVITY_INSTRUCTION = "/outingstrategy/app/activity_sys/activity_instruction";
    // 户外攻略路线列表
    public static final String URL_OUTDOORS_LINES = "/outingstrategy/app/line_sys/line_list";
    // 户外攻略路线信息
    public static final String URL_OUTDOORS_LINEINFO = "/outingstrategy/app/line_sys/line_info";
    // 户外攻略所需装备
    public static final String URL_OUTDOORS_EQUIPMENT_NEED = "/outingstrategy/app/line_sys/equip_need";
    // 户外攻略上车地点
    public static final String URL_OUTDOORS_POINT = "/outingstrategy/app/line_sys/start_point";
    // 户外攻略 问卷信息
    public static final String URL_OUTDOORS_QUESITION = "/outingstrategy/app/line_sys/questionnaire";
    // 户外攻略 问卷提交
    public static final String URL_OUTDOORS_QUESITION_APPLY = "/outingstrategy/app/line_sys/answer";
    // 户外攻略集合信息
    public static final String URL_OUTDOORS_GPS_LIST = "/outingstrategy/app/line_sys/gps_sign_list";
    // 户外攻略 我的装备
    public static final String URL_OUTDOORS_EQUIPMENT_MY = "/outingstrategy/app/my_equip";
    /**
     * Reading and updating the user's equipment are separate endpoints, my_equip and
     * update_my_equip, both under /outingstrategy/app/ with no trailing slash.
     */
    public static final String URL_OUTDOORS_EQUIPMENT_UPDATE = "/outingstrategy/app/update_my_equip";


    /**** 户外商城*/
    // 户外商城商铺信息接口
    public static final String URL_OUTINGMAN_SALE_LIST = "/outing_store/sale_sys/list";
    // 户外商城商品详情接口
    public static final String URL_OUTINGMAN_GOODDS_LIST = "/outing_store/goods_sys/goods_detail";
    // 户外商城商品库存列表接口
    public static final String URL_OUTINGMAN_GOODDS_STOCK_LIST = "/outing_store/goods_sys/goods_stock_list";
    // 户外商城订单接口
    public static final String URL_OUTINGMAN_ORDER_LIST = "/outingman/order_list";
    // 申请退款
    public static final String URL_OUTING_STORE_ORDER_SYS_REFUND_APPLY = "/outing_store/order_sys/refund_apply";
    //确认收货
    public static final String URL_OUTING_STORE_ORDER_SYS_SIGN_RECEIVED = "/outing_store/order_sys/sign_received";

    //删除订单
    public static final String URL_OUTING_STORE_ORDER_SYS_ORDER_DEL = "/outing_store/order_sys/order_del";

    // 关于H5跳转商城
    public static final String URL_SHOP_MOBILE = "/shop-mobile/web-new-main/index.html";//静态
    /**
     * These three pages take parameters, and unlike the bear training list page they hold no query
     * string yet. The first appended parameter therefore starts with a question mark.
     */
    public static final String URL_SHOP_MOBILE_PRODUCT_INFO = "/shop-mobile/web-product-info/index.html";//代参数
    public static final String URL_SHOP_MOBILE_ORDER_LOGISTICS = "/shop-mobile/web-order-list/logistics.html";//代参数
    public static final String URL_SHOP_MOBILE_ORDER_SERVICE = "/shop-mobile/web-order-list/service.html";//代参数

    // 结绳方法列表
    public static final String URL_KNOT_LIST = "/lordara-h5/common-assets/data/knot_list.json";

    // 户外用户统计
    public static final String URL_OUTING_USER_ACTIVE = "/outing/statistical/active";

    /**
     * The page file is leader-bear-lesson-list.html, not index.html, so the full file name must be
     * kept when the address is built.
     */
    public static final String URL_LEADER_BEAR_LESSONLIST = "/lordara-h5/web-leader-course-list/leader-bear-lesson-list.html";

    // app版本更新
    public static final String URL_SYSTEM_VERSION = "/outingman/version";
    // 户外意见反馈/添加意见
    public static final String URL_USER_SUGGEST_ADD = "/user/suggest_add";

    /**
     * From here most service endpoints are bare paths without a file extension, unlike the .html
     * pages. Only a few, mostly among the user paths further down, end in a slash.
     */
    public static final String URL_MAINBOARD_GETBLOCK = "/mainboard/getblock";
    public static final String URL_MAINBOARD_GETLIST = "/mainboard/getlist";
    public static final String URL_BEARCAMP_CERTIFICATE = "/bearcamp/certificate";


    public static final String URL_ORDER_NOTICE_LEADER = "/order/notice_leader";
    /**
     * Its path sits under /bearcamp/, not /outingman/, so grouping endpoints by prefix should
     * follow the value rather than the field name.
     */
    public static final String URL_OUTINGMAN_COURSE_LIST = "/bearcamp/course_list";

    public static final String URL_BEARCAMP_ENROLL = "/bearcamp/enroll";
    public static final String URL_BEARCAMP_CLASSMATES = "/bearcamp/classmates";
    public static final String URL_BEARCAMP_MATERIAL = "/bearcamp/material";
    public static final String URL_BEARCAMP_NOTICE = "/bearcamp/notice";
    public static final String URL_BEARCAMP_TEACHERS = "/bearcamp/teachers";


    public static final String URL_BEARCAMP_MY_COURSES = "/bearcamp/my_courses";
    public static final String URL_BEARCAMP_OPERATE_ORDER = "/bearcamp/operate_order";

    public static final String URL_BEARCAMP_ORDERINFO = "/bearcamp/orderinfo";
    public static final String URL_BEARCAMP_ORDERLIST = "/bearcamp/orderlist";


    /**
     * The leader get and check endpoints sit one level deeper than the other bearcamp paths, under
     * /bearcamp/leader/.
     */
    public static final String URL_BEARCAMP_LEADER_INFO = "/bearcamp/leader/get";
    public static final String URL_BEARCAMP_LEADER_CHECK = "/bearcamp/leader/check";

    public static final String URL_BEARCAMP_ORDER_PAY = "/bearcamp/order_pay";



    //        添加视频
    public static final String URL_VIDEO_ADD = "/video/add";
    //        优酷视频信息
    public static final String URL_YOUKU_VIDEOS_SHOW = "/videos/show.json";
    /**
     * Unlike the slash-led paths elsewhere, this is an absolute base with scheme and host. It has
     * no trailing slash and the videos path above starts with one, so plain concatenation gives a
     * single slash between v2 and videos.
     */
    public static final String URL_YOUKU_API = "https://openapi.youku.com/v2";

    //        获得课堂信息
    public static final String URL_BEARCAMP_COURSE_DETAIL = "/bearcamp/course_detail";
    public static final String URL_BEARCAMP_GET_MY_ORDER_COUNT = "/bearcamp/get_my_order_count";

    //    领队获得提现余额账户
    public static final String URL_USER_GET_MY_BALANCE = "/user/get_my_balance";
    /**
     * Approve, refund and money endpoints all sit directly under /order/. money_approve and
     * order_approve differ only in their last segment, so the two are easy to swap by mistake.
     */
    public static final String URL_ORDER_MONEY_APPROVE = "/order/money_approve";
    public static final String URL_ORDER_ORDER_APPROVE = "/order/order_approve";
    public static final String URL_ORDER_ORDER_REFUND = "/order/order_refund";

    //        领队接单
    public static final String URL_ORDER_ORDER_FOR_LEADER = "/order/order_for_leader";


    //获取课堂优惠券
    public static final String URL_WELFARE_COUPON_INFO = "/welfare/coupon_info";
    public static final String URL_ORDER_WITHDRAW = "/order/withdraw";
    public static final String URL_ORDER_ORDER_SEARCH = "/order/order_search";
    public static final String URL_ORDER_GET_INFO = "/order/get_info";
    public static final String URL_ORDER_GET_LEADER_ORDER_COUNT = "/order/get_leader_order_count";
    public static final String URL_FILE_UPTOKEN = "/file/uptoken";
    public static final String URL_FILE_UPLOAD = "/file/upload";
    public static final String URL_ORDER_CANCEL_REFUND = "/order/cancel_refund";
    public static final String URL_ORDER_CANCEL = "/order/cancel";
    public static final String URL_ORDER_DEL = "/order/del";
    //    我的收藏列表
    public static final String URL_OUTING_FAVORITES_LIST = "/outing/favorites/list";
    public static final String URL_OUTING_FAVORITES_ADD = "/outing/favorites/add";

    public static final String URL_ORDER_PAY = "/order/pay";

    public static final String URL_ORDER_GET_MY_ORDER_COUNT = "/order/get_my_order_count";
    public static final String URL_ORDER_GET = "/order/get";
    public static final String URL_ORDER_CREATE = "/order/create";

    /**
     * These use the /comment/ and /like/ prefixes, while the youji comment and like fields further
     * down use /outing/comment/ and /outing/like_sys/. The two groups are separate endpoints.
     */
    public static final String URL_COMMENT_LIST = "/comment/list";
    public static final String URL_COMMENT_ADD = "/comment/add";
    public static final String URL_LIKE_DEL = "/like/del";
    public static final String URL_LIKE_ADD = "/like/add";
    public static final String URL_LIKE_LIST = "/like/list";
    public static final String URL_ALBUM_LIST = "/album/list";
    /**
     * URL_ALBUM_CREATE maps to /album/add, so the value, not the field name, decides which path is
     * requested.
     */
    public static final String URL_ALBUM_CREATE = "/album/add";
    public static final String URL_ALBUM_LIST_PICS = "/album/list_pics";
    public static final String URL_ALBUM_PICTURE_UPLOAD = "/album/upload";
    public static final String URL_ALBUM_PICTURE_DEL = "/album/del_pic";

    public static final String URL_ACTIVITY_LIST_CUSTOMER = "/activity/list_customer";
    public static final String URL_ACTIVITY_DEL_CUSTOMER = "/activity/del_customer";
    public static final String URL_ACTIVITY_EDIT_CUSTOMER = "/activity/edit_customer";
    public static final String URL_ACTIVITY_LIST_LINE = "/activity/list_line";
    public static final String URL_ACTIVITY_ADD_CUSTOMER = "/activity/add_customer";
    public static final String URL_ACTIVITY_ADD_ARRANGE = "/activity/add_arrange";
    public static final String URL_ACTIVITY_CREATE_LINE = "/activity/create_line";
    public static final String URL_ACTIVITY_CANCEL = "/activity/cancel";

    /**
     * Activity endpoints here use snake_case last segments, while several below use camelCase such
     * as listByUser.
     */
    public static final String URL_ACTIVITY_LIST_MY_ENROLL = "/activity/list_my_enroll";
    public static final String URL_ACTIVITY_LIST_BY_IDS = "/activity/list_by_ids";
    public static final String URL_ACTIVITY_CITIES = "/activity/cities";
    public static final String URL_ACTIVITY_FILTER_LIST = "/activity/filter_list";
    public static final String URL_ACTIVITY_FILTER = "/activity/filter";
    public static final String URL_ACTIVITY_FREEZE_CANCEL = "/activity/freeze_cancel";
    public static final String URL_ACTIVITY_LIST_MY_DRAFT = "/activity/list_my_draft";
    public static final String URL_ACTIVITY_DEL_DRAFT = "/activity/del_draft";
    public static final String URL_ACTIVITY_ADD_DRAFT = "/activity/add_draft";
    public static final String URL_ACTIVITY_ACTIVITY_OF_KEYWORD = "/activity/activity_of_keyword";
    public static final String URL_ACTIVITY_ACTIVITY_OF_LINE = "/activity/activity_of_line";
    public static final String URL_YOUJI_NUM_LIST = "/youji/num_list";
    /**
     * The read counter nests its action under readNum, one level deeper than the flat
     * /youji/num_list above.
     */
    public static final String URL_YOUJI_ADD_READNUM = "/youji/readNum/add";
    public static final String URL_LINE_COMMENT = "/line/comment";
    public static final String URL_LINE_COMMENT_LIST = "/line/comment_list";
    public static final String URL_LINE_COMMENT_ADD = "/line/comment_add";

    public static final String URL_YOUJI_COLLECT = "/youji/collect";
    public static final String URL_YOUJI_UNCOLLECT = "/youji/uncollect";
    public static final String URL_YOUJI_MY_COLLECTION = "/youji/my_collection";
    /**
     * Youji comment and like calls go through /outing/ paths rather than /youji/ ones.
     */
    public static final String URL_YOUJI_COMMENT_ADD = "/outing/comment/add";
    public static final String URL_YOUJI_COMMENT_NUM_LIST = "/outing/comment/num_list";
    public static final String URL_YOUJI_COMMENT_LIST = "/outing/comment/floor_list";

    public static final String URL_YOUJI_LIKE_DO = "/outing/like_sys/like";
    public static final String URL_YOUJI_LIKE_LIST = "/outing/like_sys/like_list";
    public static final String URL_YOUJI_LIKE_CANCEL = "/outing/like_sys/cancel";
    public static final String URL_YOUJI_LIKE_NUM_LIST = "/outing/like_sys/num_list";

    public static final String URL_FEED_GET = "/feed/get";
    public static final String URL_FEED_DEL = "/feed/del";
    public static final String URL_FEED_LIST = "/feed/list";
    public static final String URL_FEED_ADD = "/feed/add";
    public static final String URL_FRIEND_APPLYLIST = "/friend/applylist";
    public static final String URL_FRIEND_ALIAS = "/friend/alias";
    public static final String URL_FRIEND_DEL = "/friend/del";
    public static final String URL_FRIEND_REFUSE = "/friend/refuse";
    public static final String URL_FRIEND_ACCEPT = "/friend/accept";
    public static final String URL_FRIEND_APPLY = "/friend/apply";
    public static final String URL_FRIEND_LIST = "/friend/list";
    public static final String URL_FOLLOW_SEARCH = "/follow/search";
    public static final String URL_FOLLOW_LIST = "/follow/list";
    public static final String URL_GROUP_INVITE = "/group/invite";
    public static final String URL_FEED_VIEW = "/feed/view";
    public static final String URL_FEED_LABEL = "/feed/label";
    public static final String URL_FEED_LISTBYUSER = "/feed/list_by_user";
    public static final String URL_FEED_LISTFOLLOW = "/feed/listFollow";
    public static final String URL_ACTIVITY_ADD = "/activity/add";
    public static final String URL_ACTIVITY_SEARCH = "/activity/search";
    public static final String URL_ACTIVITY_ENROLL = "/activity/enroll";
    public static final String URL_LIST_MY_ACTIVITY = "/activity/list_my_activity";
    public static final String URL_ACTIVITY_SHARE = "/activity/share";
    /**
     * URL paths are case-sensitive by the URL standard, so camelCase segments such as listByUser
     * must be copied exactly.
     */
    public static final String URL_ACTIVITY_LISTBYUSER = "/activity/listByUser";
    public static final String URL_ACTIVITY_LISTUSERENROLL = "/activity/listUserEnroll";
    public static final String URL_ACTIVITY_GETACTIVITYENROLLS = "/activity/getActivityEnrolls";
    public static final String URL_ACTIVITY_LISTUSERSUBSCRIBE = "/activity/listUserSubscribe";
    public static final String URL_ACTIVITY_LISTENROLL = "/activity/listEnroll";
    public static final String URL_ACTIVITY_SUBSCRIBE = "/activity/subscribe";
    public static final String URL_ACTIVITY_UNSUBSCRIBE = "/activity/unsubscribe";
    public static final String URL_ACTIVITY_TARGETSUGGEST = "/activity/targetSuggest";
    public static final String URL_ACTIVITY_DEL = "/activity/del";
    public static final String URL_ACTIVITY_VIEW = "/activity/view";
    public static final String URL_ACTIVITY_LIST = "/activity/list";
    public static final String URL_ACTIVITY_LISTBYTAG = "/activity/listByTag";
    public static final String URL_ACTIVITY_LISTBYTIME = "/activity/listByTime";
    public static final String URL_ACTIVITY_LISTBYBRAND = "/activity/listByBrand";
    public static final String URL_ACTIVITY_CONSULT_ADD = "/activity/consult_add";
    public static final String URL_ACTIVITY_CONSULT_LIST = "/activity/consult_list";
    public static final String URL_AREA_LISTSCHOOL = "/area/listSchool";

    public static final String URL_FEED_SUGGESTUSER = "/feed/suggestUser";
    /**
     * This path and the other user paths that end in a slash keep that slash. Text appended by
     * plain concatenation then becomes a new segment, so for example the show path plus 42 gives
     * /users/show/42, while adding a leading slash as well would produce a double slash.
     */
    public static final String URL_USER_GET_IMAGE_CAPTCHA = "/image/captcha/";
    public static final String URL_USER_REFRESH_TOKEN = "/refresh/token/";
    public static final String URL_USER_LOGOUT = "/user/logout/";
    public static final String URL_USER_GET_CODE_REGISTER = "/user/register/";
    public static final String URL_USER_INFO_REGISTER = "/users/";

    public static final String URL_USER_LOGIN = "/user/login/";
    /**
     * Unlike the login path just above, this one has no trailing slash.
     */
    public static final String URL_USER_CHECKPHONE = "/user/checkPhone";

    public static final String URL_MESSAGE_USER_READ = "/message/user_read";
    public static final String URL_MESSAGE_USER_MESSAGES = "/message/user_messages";
    public static final String URL_MESSAGE_USER_MESSAGE_COUNT = "/message/user_message_count";
    public static final String URL_MESSAGE_USER_DELETE = "/message/user_delete";
    /**
     * These travel pages and the activity pages with similar names use different directories:
     * web-feng-jing-te-se here against web-huo-dong-feng-jing-te-se above.
     */
    public static final String URL_TRAVEL_SCENERY = "/lordara-h5/web-feng-jing-te-se/index.html";
    public static final String URL_TRAVEL_INTRODUCTION = "/lordara-h5/web-xing-cheng-jie-shao/index.html";
    public static final String URL_YOUJI_H5_CONTENT_URL = "/lordara-h5/web-youji/index.html";
    /**
     * The youji share page is served from /sharing/, while its content page on the line above
     * comes from /lordara-h5/.
     */
    public static final String URL_YOUJI_H5_SHARE_URL= "/sharing/web-share-youji-new/index.html";
    //户外积分页面
    public static final String URL_XJ_SHAREING_URL = "/xj-sharing/web-event-list/index.html";

    public static final String URL_YOUJI_H5_FEEDBACK_URL = "/lordara-h5/web-suggestion-feedback/index.html";

    /**
     * Batch lookup sits under /users/ and ends in a slash, like the other users paths.
     */
    public static final String URL_USERS_BATCH = "/users/batch/";

    public static final String URL_OUTING_MEDIA_COLUMN_LIST = "/outing/media/column_list";
    /**
     * Media lists nest one level deeper, under column/, than the column list on the line above.
     */
    public static final String URL_OUTING_MEDIA_COLUMN_MEDIA_LIST = "/outing/media/column/media_list";

    public static final String URL_OUTING_LIVE_RECORD_GET = "/outing/live/record_get";
    public static final String URL_OUTING_LIVE_RECORD_UPDATE = "/outing/live/record_update";

    /**
     * Survey paths start at /survey/ with no /outing/ prefix, despite the OUTING in the field
     * names.
     */
    public static final String URL_OUTING_SURVEY_DETAIL = "/survey/detail";
    public static final String URL_OUTING_SURVEY_UPLOAD = "/survey/upload";

    public static final String URL_LABEL_ADD = "/label/add";
    public static final String URL_LABEL_DEL = "/label/del";
    public static final String URL_LABEL_SUGGEST_LIST = "/label/suggest";
    public static final String URL_LABEL_USER_LABELS = "/label/user_labels";

    public static final String URL_ORDER_LIST = "/order/list";
    /**
     * The per-user youji list sits under /youji/app/, one level deeper than the plain /youji/list
     * below.
     */
    public static final String URL_YOUJI_LISTBYUSER = "/youji/app/list_by_user";

    public static final String URL_YOUJI_LIST = "/youji/list";
    public static final String URL_YOUJI_LIST_IDS = "/youji/list_by_id";
    public static final String URL_YOUJI_APPCREATE = "/youji/app_create";
    public static final String URL_YOUJI_APPDELTE = "/youji/app_delete";
    public static final String URL_TAG_ADD = "/tag/add";
    public static final String URL_TAG_UPDATE = "/tag/update";
    public static final String URL_TAG_RECOMMEND = "/tag/recommend";

    /**
     * Voucher endpoints come in two forms: count and list forms for the current user, and
     * list_for_user, all under /voucher/.
     */
    public static final String URL_VOUCHER_GET = "/voucher/get";
    public static final String URL_VOUCHER_LIST_FOR_USER = "/voucher/list_for_user";
    public static final String URL_VOUCHER_MY_VOUCHERS = "/voucher/my_vouchers";
    public static final String URL_VOUCHER_MY_VOUCHER_COUNT = "/voucher/my_voucher_count";
    public static final String URL_GALLERY_PHOTO_LIST = "/gallery/photo/list";
    public static final String URL_GALLERY_PHOTO_PUT = "/gallery/photo/put";
    public static final String URL_GALLERY_PHOTO_DEL = "/gallery/photo/del";
    /**
     * Setting a cover is its own endpoint, separate from put and del, under /gallery/photo/.
     */
    public static final String URL_GALLERY_PHOTO_COVER__SET = "/gallery/photo/cover_set";
    /**
     * Editing goes through two different paths, /users/mine/edit/ here and /users/edit/ below, and
     * both end in a slash.
     */
    public static final String URL_MINE_EDIT = "/users/mine/edit/";
    public static final String URL_FEED_SUGGEST = "/feed/suggest";

    public static final String URL_USERS_SHOW = "/users/show/";
    public static final String URL_USER_EDIT = "/users/edit/";

    /**
     * The category list lives under /youji/category/, a level apart from the other /youji/ paths.
     */
    public static final String URL_YOUJI_CATEGORY_LIST = "/youji/category/list";
}
