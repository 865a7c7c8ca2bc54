/*
 * Sends a chat message through the Hyphenate client and shows the result on that row's
 * ProgressButton. The status callback hands success and error to a Handler, so the button work
 * runs on the thread that built the helper. There, if the activity is finishing, an EventBus event
 * is posted instead of touching the view. Otherwise the button is updated only when its row
 * position lies inside the adapter's visible window.
 */
package com.lordara.lordara.helper;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.ui.adapter.ChatAdapter;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.view.ProgressButton;

import de.greenrobot.event.EventBus;

public class ChatSendHelper {

    Activity mActivity;
    ChatAdapter chatAdapter;
    /**
     * Created with the constructing thread's Looper, so the helper must be built on a thread that
     * has one, such as the UI thread.
     */
    private Handler handler = new Handler();
    public ChatSendHelper(Activity activity,ChatAdapter chatAdapter) {
        mActivity = activity;
        this.chatAdapter = chatAdapter;
    }

    public void sendChat(EMMessage message, final ProgressButton progressButton, final int position){
        AppUtils.log("type:"+message.getType()+" chatType:"+message.getChatType()+" from:"+message.getFrom()+" to:"+message.getTo());
        EMClient.getInstance().chatManager().sendMessage(message);

        // Send results reach the button only through this callback; onProgress is ignored.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                AppUtils.log("聊天发送成功");
                sendSuccessInThread(progressButton,position);
            }

            @Override
            public void onError(int i, String s) {
                AppUtils.log("聊天发送失败");
                sendErrorInThread(progressButton,position);
             }

            @Override
            public void onProgress(int i, String s) {

            }
        });
    }

    private void sendSuccessInThread(final ProgressButton progressButton,final int position){
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendSuccess(progressButton,position);
            }
        });
    }

    private void sendErrorInThread(final ProgressButton progressButton,final int position){
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendError(progressButton,position);
            }
        });
    }


   private void sendSuccess(final ProgressButton progressButton,int position){
       if(mActivity.isFinishing()){
           // While finishing, no view is touched; an EMMessageEvent with code 4 goes to the
           // default EventBus instead.
           EventBus.getDefault().post(new AppBusEvent.EMMessageEvent(4));//发送消息
       }else if(!mActivity.isFinishing()&&position>=chatAdapter.firstVisibleItem&&position<=(chatAdapter.firstVisibleItem+chatAdapter.visibleItemCount)){
           progressButton.setComplete();
       }
   }
    private void sendError(final ProgressButton progressButton,int position){
        if(mActivity.isFinishing()){
            EventBus.getDefault().post(new AppBusEvent.EMMessageEvent(4));//发送消息
        }else if(!mActivity.isFinishing()&&position>=chatAdapter.firstVisibleItem&&position<=(chatAdapter.firstVisibleItem+chatAdapter.visibleItemCount)){
            progressButton.setError();
           // After a failure, tapping the button switches it to loading.
           progressButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   progressButton.setLoading(); //设置处于加载中
               }
           });
        }
    }

}
