/*
 * Holds one message of a live feed, both as the server sends it and as the app tracks it while
 * sending. The server names the message kind with a string in type. setShowType turns the TYPE_
 * constants into those strings, and getType turns them back. status holds one of the STATUS_
 * codes, with 0 (STATUS_NOR) until set. Identity rests on the server id when both objects have one
 * and falls back to a random local id made at construction, so copies that are not yet sent can
 * still be matched in sets and maps.
 */
package com.lordara.lordara.bean;

import android.text.TextUtils;

import java.util.UUID;

public class LiveInfo extends BaseSerializableBean implements Cloneable{

    public static final int TYPE_PUSH=0;//推送
    public static final int TYPE_TEXT=1;//文本
    public static final int TYPE_IMAGE=2;//单图
    public static final int TYPE_IMAGES=3;//多图
    public static final int TYPE_AUDIO=4;//音频
    public static final int TYPE_VIDEO=5;//视频

    public static final int STATUS_NOR = 0;//正常
    public static final int STATUS_SENDING = 1;//正在上传
    public static final int STATUS_SUCCES = 2;//上传成功
    public static final int STATUS_FAIL = -1;//上传失败
    public static final int STATUS_DELETE = -2;//删除


    /**
     * Server-side id; when both objects have one, equals and hashCode use it in place of localId.
     */
    private String id;
    //用来标识消息(content)的唯一
    private String localId= UUID.randomUUID().toString().replaceAll("-","");
    //用于消息未发送成功时，作为删除数据映射的key
    private String localIdFather;
    //消息类型
    private String type;
    //消息位置
    private String position;
    //消息名字
    private String title;
    //消息创建者
    private String creator_id;
    //消息创建时间
    private long time_point;
    //消息具体内容
    private String content;
    //audio指代音频的位置信息，单位为秒。，video指代视频的缩遍，pic指代图片的缩略图。
    private LiveContentInfo info;
    //消息发送状态
    private int status;

    public String getCreator_id() {
        return creator_id;
    }
    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public LiveContentInfo getInfo() {
        return info;
    }
    public void setInfo(LiveContentInfo info) {
        this.info = info;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getPosition() {
        return position;
    }
    public void setPosition(String position) {
        this.position = position;
    }
    public long getTime_point() {
        // Scales the stored value by 1000 on every read, so a stored 1500 reads back as 1500000.
        // setTime_point stores its argument unscaled, so passing this getter's result back in
        // would scale it twice.
        return time_point*1000;
    }
    public void setTime_point(long time_point) {
        this.time_point = time_point;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getLocalIdFather() {
        return localIdFather;
    }
    public void setLocalIdFather(String localIdFather) {
        this.localIdFather = localIdFather;
    }

    /**返回数据为服务器定义的数据类型，数值类型见getType方法*/
    public String getShowType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    /**
     * Only TYPE_TEXT through TYPE_VIDEO are mapped. TYPE_PUSH or any other number leaves type as
     * it was, because the default branch does nothing.
     */
    public void setShowType(int type) {
        switch (type) {
            case TYPE_TEXT://文本
                this.type = "text";
                break;
            case TYPE_IMAGE://单图
                this.type = "fullImage";
                break;
            case TYPE_IMAGES://多图
                this.type = "groupImage";
                break;
            case TYPE_AUDIO://音频
                this.type = "audio";
                break;
            case TYPE_VIDEO://视频
                this.type = "video";
                break;
            default:
                break;
        }
    }

    /**
     * 返回真实的数据类型
     * */
    public int getType(){
        // Starts from TYPE_TEXT, so any non-empty string that matches none of the names below,
        // such as "link", reads as text. A null or empty type reads as TYPE_PUSH instead.
        int type = TYPE_TEXT;

        if (TextUtils.isEmpty(this.type)) {
            type = TYPE_PUSH;
        } else if(TextUtils.equals(this.type, "text")){
            type = TYPE_TEXT;
        }else if(TextUtils.equals(this.type, "fullImage")){
            type = TYPE_IMAGE;
        }else if(TextUtils.equals(this.type, "groupImage")){
            type = TYPE_IMAGES;
        }else if(TextUtils.equals(this.type, "video")){
            type = TYPE_VIDEO;
        }else if(TextUtils.equals(this.type, "audio")){
            type = TYPE_AUDIO;
        }

        return type;
    }

    public String getLocalId() {
        return localId;
    }
    @Override
    public String toString() {
        return "LiveInfo{" +
                "id='" + id + '\'' +
                ", localId='" + localId + '\'' +
                ", localIdFather='" + localIdFather + '\'' +
                ", type='" + type + '\'' +
                ", positon='" + position + '\'' +
                ", title='" + title + '\'' +
                ", creator_id='" + creator_id + '\'' +
                ", time_point=" + time_point +
                ", content='" + content + '\'' +
                ", info=" + info +
                ", status=" + status +
                '}';
    }
    @Override
    public LiveInfo clone(){
        LiveInfo clone = null;
        try {
            // If the super call throws CloneNotSupportedException, the stack trace is printed and
            // null is returned, so callers must handle a null copy.
            clone = (LiveInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        LiveInfo liveInfo = (LiveInfo) o;
        // The server id decides only when both sides have one. Otherwise the local ids are
        // compared, and two objects that have neither are unequal.
        if(id != null && liveInfo.id != null)
            return TextUtils.equals(id, liveInfo.getId());
        else if(getLocalId() != null && liveInfo.getLocalId() != null)
            return TextUtils.equals(localId, liveInfo.getLocalId());
        return false;
    }
    @Override
    public int hashCode() {
        int result = 0;
        // Follows equals: it hashes id when present, else localId, and gives 0 when both are null.
        if(id != null) result = id.hashCode();
        else if(localId != null) result = localId.hashCode();
        return result;
    }

}
