/*
 * Connects the Hyphenate chat SDK (EMClient) to the app. A lazily created singleton initialises
 * the SDK once, and only in the process named after the package. It then registers group,
 * connection and message listeners. Those listeners turn incoming events into status-bar
 * notifications, locally saved messages, unread-count updates and EventBus events. `init` must run
 * first, and it creates the notifier before registering the message listener, because every
 * message path calls `notifier.onNewMsg`. `pasreIntent` maps a JSON payload onto an Intent for a
 * named screen, and the notifier uses it for messages whose `mt` is "100".
 */
package com.lordara.lordara.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.NetUtils;
import com.lordara.libs.net.JSONUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.cache.MsgNumCacheUtil;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.ui.base.MainActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 环信 SDK 的初始化、连接监听、消息监听和群组监听
 */
public class PushHelper {

    /**
     * Created on the first `getInstance` call and kept for the life of the process.
     */
    private static PushHelper instance = null;

    /**
     * Synchronized so that two threads making the first call concurrently still share one
     * instance.
     */
    static synchronized public PushHelper getInstance() {
        if (instance == null) {
            instance = new PushHelper();
        }
        return instance;
    }

    /**
     * Private so that every caller goes through `getInstance`.
     */
    private PushHelper() {
    }

    /**
     * sdk初始化标志
     */
    private boolean sdkInited = false;
    /**
     * Set by `doInit` and again by `init`; read by `getAppName`, the connection listener and every
     * notifier provider callback.
     */
    private Context mContext;

    /**
     * Held in fields so the registered listener objects stay referenced by this helper.
     */
    private EMConnectionListener connectionListener;
    private EMMessageListener eventListener;

    /**
     * Registers the listeners only when `doInit` returns true, which is in the main process once
     * the SDK is initialised.
     */
    public void init(Context context) {
        // In a secondary process `doInit` returns false, so no listener or notifier is created
        // there.
        if (!doInit(context)) return;
        /**
         * debugMode == true 时为打开，sdk 会在log里输入调试信息
         */
        mContext = context;
        EMClient.getInstance().setDebugMode(false);
        //注册群组监听
        EMClient.getInstance().groupManager().addGroupChangeListener(new MyGroupChangeListener());

        // Must precede `registerEventListener`: message callbacks call `notifier.onNewMsg` and
        // would find a null notifier if messages arrived first.
        regNotifiListener();
        registerEventListener();


    }


    /**
     * Returns true at once if the SDK was already initialised. Returns false when the current
     * pid's process name is null or differs from the package name. Otherwise it builds the
     * options, calls `EMClient.init` and sets the flag. Synchronized so the flag check and the set
     * happen as one step.
     */
    public synchronized boolean doInit(Context context) {
        if (sdkInited) {
            return true;
        }
        // Assigned before `getAppName`, which reads `mContext` to reach `ActivityManager` and
        // `PackageManager`.
        mContext = context;
        int pid = android.os.Process.myPid();
        // Null when no running process matches the pid, or when looking up that process's name as
        // a package threw.
        String processAppName = getAppName(pid);
        AppUtils.log("process app name : " + processAppName);
        // if there is application has remote service, application:onCreate() maybe called twice
        // this check is to make sure SDK will initialized only once
        // return if process name is not application's name since the package name is the default process name
        if (processAppName == null || !processAppName.equalsIgnoreCase(mContext.getPackageName())) {
            AppUtils.log("enter the service process!");
            // 则此application的onCreate 是被service 调用的，直接返回
            return false;
        }

        /**
         * 环信的 Sdk初始化
         */
        EMOptions options = new EMOptions();
        //默认添加好友时，是不需要验证的，改成需要验证
        options.setAcceptInvitationAlways(false);
        // Auto-login is on, read acks are requested and delivery acks are not.
        options.setAutoLogin(true);
        options.setRequireAck(true);
        options.setRequireDeliveryAck(false);

        EMClient.getInstance().init(context, options);
        //在做打包混淆时，关闭debug模式，避免消耗不必要的资源
        EMClient.getInstance().setDebugMode(false);
        // Set only after `EMClient.init` returns, so a throwing init leaves the flag false for a
        // later retry.
        sdkInited = true;
        return true;
    }

    /**
     * Walks the running app processes looking for the given pid and returns that process's name.
     * The label lookup's result is discarded; it only serves as a check. A process name that is
     * not an installed package throws inside the try, the exception is swallowed, and the loop
     * moves on, so such a process yields null.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = mContext.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }

    /**
     * Builds and registers the connection and message listeners. Callers must create `notifier`
     * first.
     */
    protected void registerEventListener() {
        connectionListener = new EMConnectionListener() {
            @Override
            public void onDisconnected(int error) {
                // Only error 206 has an effect here, posting a `Logout` event. Error 207 and every
                // other code, with or without network, take no action.
                if (error == 207) {
                    // 账号被移除
                } else if (error == 206) {
                    // 用户在另一台设备登录
                    EventBus.getDefault().post(new AppBusEvent.Logout());
                } else {
                    if (NetUtils.hasNetwork(mContext)) {
                        //连接不到聊天服务器
                    } else {
                        //当前网络不可用，请检查网络设置
                    }

                }
            }

            // Calls `notifyForRecevingEvents` on a new thread; since that method only sets a
            // one-time flag, reconnections after the first have no further effect.
            @Override
            public void onConnected() {

                // in case group and contact were already synced, we supposed to notify sdk we are ready to receive the events
                new Thread() {
                    @Override
                    public void run() {
                        notifyForRecevingEvents();
                    }
                }.start();
            }
        };
        EMClient.getInstance().addConnectionListener(connectionListener);


        // Receives normal chat messages and pass-through command messages.
        eventListener = new EMMessageListener() {

            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                // Called once per batch, not once per message, always with 1.
                MsgNumCacheUtil.getInstance().setChatCount(1);
                AppUtils.log("收到聊天消息");
                // Each message in the batch gets its own notification and three events, so a batch
                // of three messages posts nine events.
                for (EMMessage message : messages) {
                    AppUtils.log("type:" + message.getType() + " chatType:" + message.getChatType() + " from:" + message.getFrom() + " to:" + message.getTo() + " username:" + message.getUserName());
                    /**
                     * 手机状态栏的消息提示
                     */
                    notifier.onNewMsg(message);

                    EventBus.getDefault().post(new AppBusEvent.EMMessageEvent(1, message));
                    EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
                    EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));

                }

            }


            // Rebuilds a command message as a received text message with an empty body. The chat
            // type is forced to single `Chat`. It copies sender, receiver, id, time and `mt`, plus
            // the attributes listed for that `mt`, then stores the result locally. An unlisted
            // `mt` keeps only the common fields.
            private void saveMessage(EMMessage message) {

                EMMessage emMessage = EMMessage.createReceiveMessage(EMMessage.Type.TXT);

                try {
                    String mt = message.getStringAttribute("mt");
                    emMessage.setAttribute("mt", mt);
                    emMessage.setChatType(EMMessage.ChatType.Chat);
                    emMessage.setFrom(message.getFrom());
                    emMessage.setTo(message.getTo());
                    emMessage.setMsgId(message.getMsgId());
                    emMessage.setMsgTime(message.getMsgTime());

                    emMessage.addBody(new EMTextMessageBody(""));

                    // If any attribute read throws, the remaining copies are skipped. The partly
                    // filled message is still saved after the catch.
                    if (mt.equals("1")) {
                        /**
                         * 加入群邀请，存个消息
                         */
                        emMessage.setAttribute("tid", message.getStringAttribute("tid"));
                        emMessage.setAttribute("ctx", message.getStringAttribute("ctx"));//邀请内容
                        emMessage.setAttribute("un", message.getStringAttribute("un"));//邀请人名称
                        emMessage.setAttribute("iu", message.getStringAttribute("iu"));//头像地址

                        emMessage.setAttribute("ctx", message.getStringAttribute("ctx"));

                    } else if (mt.equals("2")) {
                        /**
                         * 群申请，存个消息
                         */
                        emMessage.setAttribute("tid", message.getStringAttribute("tid"));
                        emMessage.setAttribute("un", message.getStringAttribute("un"));
                        emMessage.setAttribute("iu", message.getStringAttribute("iu"));

                    } else if (mt.equals("3")) {
                        /**
                         * 同意入群
                         */
                        emMessage.setAttribute("tid", message.getStringAttribute("tid"));
                        emMessage.setAttribute("fn", message.getStringAttribute("fn"));

                    } else if (mt.equals("4")) {
                        /**
                         * 拒绝入群
                         */
                        emMessage.setAttribute("un", message.getStringAttribute("un"));// 拒绝人姓名

                    } else if (mt.equals("5")) {
                        /**
                         * 私聊
                         */
                        emMessage.setAttribute("un", message.getStringAttribute("un"));// 发送者名称

                    } else if (mt.equals("7")) {
                        /**
                         * 同意加某人
                         */
                        emMessage.setAttribute("un", message.getStringAttribute("un"));// 同意者姓名

                    } else if (mt.equals("8")) {
                        /**
                         * 加某人
                         */
                        emMessage.setAttribute("un", message.getStringAttribute("un"));// 申请者姓名

                    } else if (mt.equals("9")) {
                        /**
                         * 拒绝加某人
                         */
                        emMessage.setAttribute("un", message.getStringAttribute("un"));// 拒绝者姓名

                    } else if (mt.equals("11")) {
                        emMessage.setAttribute("order_id", message.getStringAttribute("order_id"));//订单编号
                        emMessage.setAttribute("activity_title", message.getStringAttribute("activity_title"));//外出活动

                    } else if (mt.equals("16")) {
                        emMessage.setAttribute("order_id", message.getStringAttribute("order_id"));//订单编号

                    } else if (mt.equals("20")) {
                        emMessage.setAttribute("title", message.getStringAttribute("title"));//标题
                        emMessage.setAttribute("content", message.getStringAttribute("content"));//内容

                    } else if (mt.equals("100")) {
                        emMessage.setAttribute("title", message.getStringAttribute("title"));//标题
                        emMessage.setAttribute("content", message.getStringAttribute("content"));//内容
                        emMessage.setAttribute("em_apns_ext", message.getStringAttribute("em_apns_ext"));//跳转信息

                    }

                } catch (HyphenateException e) {
                }
                // Runs after the try/catch, so it executes whether or not every attribute was
                // read.
                EMClient.getInstance().chatManager().saveMessage(emMessage);

            }

            // For each command message, reads `mt` and handles the special cases "6", "8" and
            // "100". Any other value except "7" and "9" is notified, counted, saved as a local
            // message and announced. For example, `mt` "1" is notified, saved and posts two
            // events, while `mt` "7" is only logged.
            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
                AppUtils.log("收到透传消息");
                for (EMMessage message : messages) {

                    AppUtils.log("type:" + message.getType() + " chatType:" + message.getChatType() + " from:" + message.getFrom() + " to:" + message.getTo() + " username:" + message.getUserName());

                    try {
                        String mt = message.getStringAttribute("mt");

                        if (mt.equals("6")) {
                            /**
                             * 加某人
                             */
                            int _count = MsgNumCacheUtil.getInstance().getNewFriendCount();
                            // Both counters are set from the new-friend count plus one; the
                            // sys-msg count does not use its own previous value.
                            MsgNumCacheUtil.getInstance().setNewFriendCount(_count + 1);
                            MsgNumCacheUtil.getInstance().setNewSysMsgMyCount(_count + 1);
                            EventBus.getDefault().post(new AppBusEvent.FriendEvent(4));
                            EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));

                        } else if (mt.equals("8")) {
                            // Builds a `User` from the message attributes and posts it in a
                            // `FriendEvent` with code 1.
                            User user = new User();

                            /**
                             * 捕获异常 是因为标识一直是String
                             */
                            try {
                                // A non-numeric value leaves `user.ui` at its default, and the
                                // event is still posted.
                                user.ui = Integer.valueOf(message.getStringAttribute("ui"));

                            } catch (NumberFormatException e) {
                            }
                            user.un = message.getStringAttribute("un");
                            user.iu = message.getStringAttribute("iu");

                            EventBus.getDefault().post(new AppBusEvent.FriendEvent(1, user));

                        } else if (mt.equals("100")) {
                            notifier.onNewMsg(message);

                        }

                        // Excludes exactly the values "6", "7", "8", "9" and "100". A message with
                        // `mt` "100" is notified once, above, not twice.
                        if (!mt.equals("6") && !mt.equals("7") && !mt.equals("8") && !mt.equals("9") && !mt.equals("100")) {
                            notifier.onNewMsg(message);
                            MsgNumCacheUtil.getInstance().setChatCount(1);
                            //通知没有建立监听的地方聊天有更新，看要不要做一些其他处理
                            saveMessage(message);
                        }

                        // Posted after `saveMessage`, so subscribers that reload conversations
                        // already see the stored copy.
                        if (!mt.equals("6") && !mt.equals("7") && !mt.equals("8") && !mt.equals("9") && !mt.equals("100")) {
                            EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
                            EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));
                        }

                    } catch (HyphenateException e) {
                        // A missing or unreadable `mt` lands here. Only that message is skipped,
                        // and the loop continues with the next.
                        e.printStackTrace();
                    }
                }
            }

            // Read and delivery acks, and message changes, are ignored.
            @Override
            public void onMessageReadAckReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageDeliveryAckReceived(List<EMMessage> message) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }

        };
        //注册一个聊天监听
        EMClient.getInstance().chatManager().addMessageListener(eventListener);
    }


    /**
     * 当登录时就初始化或者
     * 在设置里面点了通知设置的时候也要操作
     */
    public synchronized void notifyForRecevingEvents() {
        // The first call sets the flag and later calls return at once. Nothing else happens here.
        if (alreadyNotified) {
            return;
        }
        alreadyNotified = true;
    }

    private boolean alreadyNotified = false;

    /**
     * 解析Intent的内容
     */
    public static Intent pasreIntent(Context context, String jsonDataStr) throws Exception {
        // Returns null for empty input and for an unrecognised `ui_id`. JSON parse errors
        // propagate to the caller. `ui_data` is parsed as a second JSON object whose fields become
        // extras. For example, `ui_id` "ui.user.UserInfoActivity" with data containing `uid` 5
        // gives an extra "ui"=5 and targets `com.lordara.lordara.ui.user.UserInfoActivity`.
        Intent intent = null;
        if (!TextUtils.isEmpty(jsonDataStr)) {
            JSONObject jsonObject = new JSONObject(jsonDataStr);
            String ui_id = JSONUtil.getString(jsonObject, "ui_id");
            String data = JSONUtil.getString(jsonObject, "ui_data");
            intent = new Intent();
            /** 课程详情 */
            if (TextUtils.equals("ui.course.CourseInfoActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                intent.putExtra("id", JSONUtil.getString(jsonData, "course_id"));
            }
            /** 冒险详情 */
            else if (TextUtils.equals("ui.course.CourseProgressActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                String course_id = JSONUtil.getString(jsonData, "course_id");
                intent.putExtra("liveTitle", "course_progress_" + course_id);
            }
            /** 冒险列表 */
            else if (TextUtils.equals("ui.bear.BearCourseListActivity", ui_id)) {

            }
            /** 跳转链接 */
            else if (TextUtils.equals("ui.home.BearX5WebViewActivity", ui_id)) {
                // The web view receives url, title, content, icon and share as string extras.
                JSONObject jsonObjecData = new JSONObject(data);
                intent.putExtra("url", JSONUtil.getString(jsonObjecData, "url"));
                intent.putExtra("title", JSONUtil.getString(jsonObjecData, "title"));
                intent.putExtra("content", JSONUtil.getString(jsonObjecData, "content"));
                intent.putExtra("icon", JSONUtil.getString(jsonObjecData, "icon"));

                intent.putExtra("share", JSONUtil.getString(jsonObjecData, "share"));
            }
            /** 用户详情 */
            else if (TextUtils.equals("ui.user.UserInfoActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                // Reads the key `uid` as an int but stores it under the extra name "ui".
                intent.putExtra("ui", JSONUtil.getInt(jsonData, "uid"));
            }
            /** 游记详情 */
            else if (TextUtils.equals("ui.youji.YoujiInfoActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                intent.putExtra("youji_id", JSONUtil.getString(jsonData, "youji_id"));
            }
            /** 跳转订单*/
            else if (TextUtils.equals("ui.order.OrderAllListActivity", ui_id)) {

            }
            /** 户外列表*/
            else if (TextUtils.equals("ui.outdoors.OutdoorsListActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                intent.putExtra("line_id", JSONUtil.getString(jsonData, "line_id"));
            }
            /** 户外活动详情*/
            else if (TextUtils.equals("ui.outdoors.OutdoorsActiveInfoActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                intent.putExtra("activity_id", JSONUtil.getString(jsonData, "activity_id"));
            }
            /** 户外详情*/
            else if (TextUtils.equals("ui.outdoors.OutdoorsInfoActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                intent.putExtra("line_id", JSONUtil.getString(jsonData, "line_id"));
            }
            /** 绳结网页*/
            else if (TextUtils.equals("ui.kont.KnotWebViewActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                intent.putExtra("url", JSONUtil.getString(jsonData, "url"));
            }
            /** 反馈网页*/
            else if (TextUtils.equals("uui.webview.FeedBackWebViewActivity", ui_id)) {
                JSONObject jsonData = new JSONObject(data);
                intent.putExtra("url", JSONUtil.getString(jsonData, "url"));
            }
            else {
                return null;
            }
            // Reached only for matched ids. The class is named by string, so a `ui_id` without a
            // matching activity surfaces only when the intent is launched.
            intent.setClassName(context, "com.lordara.lordara." + ui_id);
        }
        return intent;
    }

    /**
     * Created in `regNotifiListener`; used by the message listener and the group listener.
     */
    private PushNotifier notifier;

    /**
     * Creates the notifier and installs the providers for its text, icon, launch target and
     * settings.
     */
    private void regNotifiListener() {
        notifier = new PushNotifier();
        notifier.init(mContext);
        notifier.setNotificationInfoProvider(new PushNotifier.EaseNotificationInfoProvider() {

            @Override
            public String getDisplayedText(EMMessage message) {
                // 设置状态栏的消息提示，可以根据message的类型做相应提示

                String ticker = "收到一条消息";
                // Uses the same ticker for every message, whatever its type.
                return ticker;
            }

            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                // Only the message count is used; for example, 3 gives "收到3条消息". `fromUsersNum` is
                // ignored.
                return "收到" + messageNum + "条消息";
            }

            @Override
            public String getTitle(EMMessage message) {
                return mContext.getResources().getString(R.string.app_name);
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                return R.drawable.umeng_push_notification_default_small_icon;
            }

            // Only messages with `mt` "100" can open a specific screen, parsed from `em_apns_ext`.
            // A missing attribute or bad JSON is printed and leaves the intent null. A null intent
            // falls back to `MainActivity` only when `AppUtils` reports the app in the background;
            // otherwise null is returned.
            @Override
            public Intent getLaunchIntent(EMMessage message) {
                Intent intent = null;

                try {
                    if (TextUtils.equals(message.getStringAttribute("mt"), "100")) {
                        String app_info = message.getStringAttribute("em_apns_ext");
                        intent = pasreIntent(mContext, app_info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (intent == null && AppUtils.isApplicationBroughtToBackground(mContext)) {
                    intent = new Intent(mContext, MainActivity.class);
                }
                return intent;
            }
        });
        notifier.setSettingsProvider(new PushNotifier.EaseSettingsProvider() {
            // These fields only hold the last value read. Each method rereads the shared
            // preferences on every call.
            boolean newMsg = false;
            boolean msgDisturb = false;
            boolean msgSound = false;
            boolean msgVibrate = false;

            @Override
            public boolean isMsgNotifyAllowed(EMMessage message) {
                // Returns false when new-message alerts are off. When they are on, it returns
                // false only if do-not-disturb is enabled and `TimeUtil.isDisturb()` is true;
                // otherwise it returns true.
                newMsg = SharePrefUtil.getInstance().isNewMsg();
                if (newMsg) {
                    msgDisturb = SharePrefUtil.getInstance().isMsgDisturb();
                    if (msgDisturb && TimeUtil.isDisturb()) {
                        newMsg = false;
                    } else {
                        newMsg = true;
                    }
                    return newMsg;
                }
                return newMsg;
            }

            @Override
            public boolean isMsgSoundAllowed(EMMessage message) {
                msgSound = SharePrefUtil.getInstance().isMsgSound();
                return msgSound;
            }

            @Override
            public boolean isMsgVibrateAllowed(EMMessage message) {
                msgVibrate = SharePrefUtil.getInstance().isMsgVibrator();
                return msgVibrate;
            }

            @Override
            public boolean isSpeakerOpened() {
                // Speaker output is always reported as off.
                return false;
            }
        });
    }

    /**
     * Handles group events from the SDK. It saves and announces a local message for invitations to
     * known groups, posts events when the user is removed, and saves a message when a join request
     * is accepted.
     */
    class MyGroupChangeListener implements EMGroupChangeListener {

        /**
         * 收到群邀请
         */
        @Override
        public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
            AppUtils.log(inviter + "邀请你加入群聊" + groupName + " :" + reason);

            // Records the invitation only when the group is already in the SDK's local group list.
            boolean hasGroup = false;
            for (EMGroup group : EMClient.getInstance().groupManager().getAllGroups()) {
                if (group.getGroupId().equals(groupId)) {
                    hasGroup = true;
                    break;
                }
            }
            if (hasGroup) {
                //为群邀请者 创建一条消息
                EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                //设置消息类型
                message.setChatType(EMMessage.ChatType.GroupChat);
                //设置发送者 这里为邀请者名称
                message.setFrom(inviter);
                //设置接收者为群id
                message.setTo(groupId);
                //设置消息行为
                message.setAttribute("action", "invite");
                //添加自定义属性
                message.setAttribute("inviter", inviter);
                //消息唯一标识
                message.setMsgId(UUID.randomUUID().toString());
                //消息内容
                EMTextMessageBody txtBody = new EMTextMessageBody("邀请你加入群组");
                message.addBody(txtBody);
                //存入数据库
                EMClient.getInstance().chatManager().saveMessage(message);

                // The same notify-and-three-events sequence that `onMessageReceived` uses for chat
                // messages.
                notifier.onNewMsg(message);

                EventBus.getDefault().post(new AppBusEvent.EMMessageEvent(1, message));
                EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
                EventBus.getDefault().post(new AppBusEvent.RedIconNew(4));
            }

        }


        /**
         * 别人发出的群邀请被接受
         */
        @Override
        public void onInvitationAccepted(String groupId, String inviter, String reason) {

        }


        /**
         * 接收邀请时自动加入到群聊
         */
        @Override
        public void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String reason) {

        }

        /**
         * 被拒绝
         */
        @Override
        public void onInvitationDeclined(String groupId, String invitee, String reason) {

        }

        /**
         * 你被移除此群
         */
        @Override
        public void onUserRemoved(String groupId, String groupName) {
            AppUtils.log("你被踢出群组" + groupName);

            Group group = new Group();
            // Group ids are parsed as longs; a non-numeric id throws `NumberFormatException`
            // before any event is posted.
            group.gi = Long.parseLong(groupId);
            // Posts `GroupEvent` code 2 with only `gi` filled, followed by a conversation refresh.
            EventBus.getDefault().post(new AppBusEvent.GroupEvent(2, group));
            EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
        }

        /**
         * 群聊被解散
         */
        @Override
        public void onGroupDestroyed(String groupId, String groupName) {
            // Logging is the only action when a group is destroyed.
            AppUtils.log("解散群组" + groupName);

        }

        /**
         * 接收加群申请
         */
        @Override
        public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
            AppUtils.log(applyer + "申请加入群聊" + groupName);
        }

        /**
         * 加群申请被接受
         */
        @Override
        public void onApplicationAccept(String groupId, String groupName, String accepter) {
            AppUtils.log("同意加入群聊" + groupName);
            String st4 = "同意加入群组";
            // Saves a local group message from the accepter, with text such as the accepter's name
            // followed by "同意加入群组". It posts no notification or event, so open screens learn of it
            // only when they reload.
            EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
            msg.setChatType(EMMessage.ChatType.GroupChat);
            msg.setFrom(accepter);
            msg.setTo(groupId);
            msg.setMsgId(UUID.randomUUID().toString());
            msg.addBody(new EMTextMessageBody(accepter + " " + st4));

            EMClient.getInstance().chatManager().saveMessage(msg);


        }

        /**
         * 加群申请被拒绝
         */
        @Override
        public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
            // Logging is the only action when a join request is declined.
            AppUtils.log("拒绝加入群聊" + groupName);
        }

    }


}
