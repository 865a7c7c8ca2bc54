/*
 * Groups the event classes that screens post to one another. Three are shared singletons with no
 * data and three are field-less markers, so subscribers react to their class alone. The rest carry
 * a type code and data fields, filled through constructors or, in the last four classes, through
 * setters. Fields a poster does not set keep Java defaults, null or 0, and subscribers cannot tell
 * these from values that were set.
 */
package com.lordara.lordara.app;

import com.hyphenate.chat.EMMessage;
import com.lordara.lordara.bean.CollectInfo;
import com.lordara.lordara.bean.CommentNumBean;
import com.lordara.lordara.bean.LikeNumBean;
import com.lordara.lordara.bean.TagInfo;
import com.lordara.lordara.bean.UserAlbum;
import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.Comment;
import com.lordara.lordara.model.Feed;
import com.lordara.lordara.model.Group;
import com.lordara.lordara.model.User;
import com.lordara.lordara.model.VideoInfo;
import com.lordara.lordara.model.Youji;
import com.sina.weibo.sdk.api.share.BaseResponse;

import java.util.List;
import java.util.Map;

/**
 * Event types posted on the EventBus. Each is a plain holder: "type" tells its subscribers which
 * change it carries, the other fields hold the data of that change.
 */
public class AppBusEvent {

    /**
     * Has no fields; only its class tells subscribers what happened.
     */
    public static class Logout {
    }

    public static class Finish {
        private static final Finish INSTANCE = new Finish();

        /** The event carries nothing, so one instance serves every post. */
        public static Finish instance() {
            return INSTANCE;
        }
    }

    public static class InviteFinish {
        private static final InviteFinish INSTANCE = new InviteFinish();

        /** The event carries nothing, so one instance serves every post. */
        public static InviteFinish instance() {
            return INSTANCE;
        }
    }

    public static class InterestChange {
        private static final InterestChange INSTANCE = new InterestChange();

        /** The event carries nothing, so one instance serves every post. */
        public static InterestChange instance() {
            return INSTANCE;
        }
    }

    /**
     * Another field-less marker, created with the default constructor.
     */
    public static class RefreshSeckillDataEvent {
    }

    public static class EMConversationEvent {
    }

    /**
     * userAlbum and tagInfoList have no constructor parameter, so they stay null unless the poster
     * assigns them after construction.
     */
    public static class UserEvent {
        public int type;
        public User user;
        public UserAlbum userAlbum;
        public List<TagInfo> tagInfoList;

        public UserEvent(int type) {
            this.type = type;
        }

        public UserEvent(int type, User user) {
            this.type = type;
            this.user = user;
        }
    }

    /**
     * Each constructor sets type together with at most one of user or position; ui is set only by
     * assignment.
     */
    public static class FriendEvent {
        public int type;
        public User user;
        public int position;
        public int ui;

        public FriendEvent(int type) {
            this.type = type;
        }

        public FriendEvent(int type, User user) {
            this.type = type;
            this.user = user;
        }

        /**
         * A position of 0 from the other constructors looks the same as a real first position, so
         * type must tell subscribers which data is meaningful.
         */
        public FriendEvent(int type, int position) {
            this.type = type;
            this.position = position;
        }
    }

    /**
     * Each constructor fills one payload, a group, a user list or a field name with its value, and
     * leaves the others null.
     */
    public static class GroupEvent {
        public int type;
        public Group group;
        public List<User> users;
        public String field;
        public String value;

        public GroupEvent(int type, Group group) {
            this.type = type;
            this.group = group;
        }

        public GroupEvent(int type, List<User> users) {
            this.type = type;
            this.users = users;
        }

        public GroupEvent(int type, String field, String value) {
            this.type = type;
            this.field = field;
            this.value = value;
        }
    }

    /**
     * The constructors cover type alone, type with a feed, type with a position, or type with a
     * position, cs and a comment; li, ui and fls have no constructor parameter and are set by
     * assignment.
     */
    public static class FeedFragmentEvent {
        public int type;
        public Feed feed;
        public int position;
        public int cs;
        public Comment comment;
        public int li;
        public int ui;
        public int fls;

        public FeedFragmentEvent(int type) {
            this.type = type;
        }

        public FeedFragmentEvent(int type, Feed feed) {
            this.type = type;
            this.feed = feed;
        }

        public FeedFragmentEvent(int type, int position) {
            this.type = type;
            this.position = position;
        }

        public FeedFragmentEvent(int type, int position, int cs, Comment comment) {
            this.type = type;
            this.position = position;
            this.cs = cs;
            this.comment = comment;
        }
    }

    /**
     * Only a position, assigned after the default constructor.
     */
    public static class FeedMyDel {
        public int position;
    }

    /**
     * filterMap has no constructor parameter and is null unless the poster sets it; the second
     * constructor pairs a position with an Active.
     */
    public static class ActiveEvent {
        public int type;
        public int position;
        public Active active;
        public Map<String, Object> filterMap;

        public ActiveEvent(int type) {
            this.type = type;
        }

        public ActiveEvent(int type, int position, Active active) {
            this.type = type;
            this.position = position;
            this.active = active;
        }
    }

    /**
     * city is set by assignment and reads 0 until then.
     */
    public static class CityEvent {
        public int city;
    }

    /**
     * Carries time and its display text showTime, both supplied by the poster; nothing here keeps
     * the two consistent.
     */
    public static class DateEvent {
        public long time;
        public String showTime;

        public DateEvent(long time, String showTime) {
            this.time = time;
            this.showTime = showTime;
        }
    }

    public static class AddLabel {
        public String lbt;
        public int lbi;
        public int lty;

        /**
         * Leaves lbt null and lbi and lty at 0 for the poster to fill in.
         */
        public AddLabel() {
        }

        public AddLabel(String lbt, int lbi, int lty) {
            this.lbt = lbt;
            this.lbi = lbi;
            this.lty = lty;
        }
    }

    public static class InterestAdd {
        public int count;

        public InterestAdd(int count) {
            this.count = count;
        }
    }

    public static class UserTopImageChange {
        public int position;

        public UserTopImageChange(int position) {
            this.position = position;
        }
    }

    public static class VideoEvent {
        public int type;
        public VideoInfo video;

        public VideoEvent(int type, VideoInfo video) {
            this.type = type;
            this.video = video;
        }
    }

    /**
     * Both values come from the constructor; price is a float.
     */
    public static class WalletEvent {
        public int type;
        public float price;

        public WalletEvent(int type, float price) {
            this.type = type;
            this.price = price;
        }
    }

    /**
     * Type 4 (chat) and 5 (orders) and others; count is the unread number when the poster knows it.
     */
    public static class RedIconNew {
        public int type;
        /**
         * Stays 0 with the one-argument constructor.
         */
        public int count;

        public RedIconNew(int type) {
            this.type = type;
        }

        public RedIconNew(int type, int count) {
            this.type = type;
            this.count = count;
        }
    }

    public static class EMMessageEvent {
        public int type;
        /**
         * Stays null with the one-argument constructor.
         */
        public EMMessage message;

        public EMMessageEvent(int type) {
            this.type = type;
        }

        public EMMessageEvent(int type, EMMessage message) {
            this.type = type;
            this.message = message;
        }
    }

    /**
     * Type 1 is a pay result, type 2 a share result; status is the WeChat error code.
     */
    public static class WeixinEvent {
        public int type;
        public int status;
        /**
         * Has no constructor parameter and stays null unless assigned after construction.
         */
        public String transaction;

        public WeixinEvent(int type, int status) {
            this.type = type;
            this.status = status;
        }
    }

    /**
     * Both fields are set by assignment; baseResp is the share SDK's response object.
     */
    public static class WeiboEvent {
        public int status;
        public BaseResponse baseResp;
    }

    /**
     * status is the pay service's result code ("9000" is paid).
     */
    public static class AlipayEvent {
        /**
         * Kept as text, so subscribers must compare it with equals rather than ==.
         */
        public String status;

        public AlipayEvent(String status) {
            this.status = status;
        }
    }

    /**
     * Unlike the classes above, this and the next three keep their data private behind getters and
     * setters and have only the default constructor; changType reads 0 until set.
     */
    public static class CollectEvent {
        private CollectInfo collectInfo;
        private int changType;

        public CollectInfo getCollectInfo() {
            return collectInfo;
        }

        public void setCollectInfo(CollectInfo collectInfo) {
            this.collectInfo = collectInfo;
        }

        public int getChangType() {
            return changType;
        }

        public void setChangType(int changType) {
            this.changType = changType;
        }
    }

    /**
     * type reads 0 and youji null until their setters run.
     */
    public static class YouJiEvent {
        private int type;
        private Youji youji;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public Youji getYouji() {
            return youji;
        }

        public void setYouji(Youji youji) {
            this.youji = youji;
        }
    }

    /**
     * Wraps one bean; the getter returns null until the setter is called.
     */
    public static class LikeNumEvent {
        private LikeNumBean likeNumBean;

        public LikeNumBean getLikeNumBean() {
            return likeNumBean;
        }

        public void setLikeNumBean(LikeNumBean likeNumBean) {
            this.likeNumBean = likeNumBean;
        }
    }

    /**
     * Same shape as LikeNumEvent, wrapping a comment-count bean.
     */
    public static class CommentNumEvent {
        private CommentNumBean commentNumBean;

        public CommentNumBean getCommentNumBean() {
            return commentNumBean;
        }

        public void setCommentNumBean(CommentNumBean commentNumBean) {
            this.commentNumBean = commentNumBean;
        }
    }
}
