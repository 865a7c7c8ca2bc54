/*
 * Plays a voice message's local file when its icon is tapped. player and playing are static, so
 * only one voice plays across all rows: every tap first calls stopPlaying, which releases the
 * player and restores the icon of whichever listener was playing. The first play of a received
 * voice stores its message id as true in the "voice_listened" preferences, and the constructor
 * reads that flag to decide whether to show the unread mark each time a row is bound.
 */
package com.lordara.lordara.listener;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.lordara.lordara.model.User;
import com.lordara.lordara.utils.AppUtils;

/**
 * Plays a voice message when its bubble is tapped; a second tap, or a tap on another voice,
 * stops it. While it plays the voice icon pulses. A received voice shows its unread mark until it
 * has been played once.
 */
public class RecordPlayClickListener implements View.OnClickListener {

    /**
     * Shared by every instance; non-null only while a voice is prepared or playing.
     */
    private static MediaPlayer player;
    /**
     * The listener whose voice is playing, or null; tapping that same listener again stops
     * playback instead of restarting it.
     */
    private static RecordPlayClickListener playing;

    private final Context context;
    private final EMMessage message;
    private final ImageView voiceImage;
    private final ImageView voiceReadImage;
    private final boolean mine;
    private ObjectAnimator pulse;

    /**
     * Binds the row: sets the unread mark and takes the taps on the voice icon.
     */
    public RecordPlayClickListener(Context context, User loginUser, EMMessage message, ImageView voiceImage,
            ImageView voiceReadImage) {
        this.context = context;
        this.message = message;
        this.voiceImage = voiceImage;
        this.voiceReadImage = voiceReadImage;
        // The message is the user's own when the user's id, as a string, equals the sender; with
        // no user, every message counts as received.
        this.mine = loginUser != null && String.valueOf(loginUser.ui).equals(message.getFrom());
        if (voiceReadImage != null) {
            // Own messages never show the mark; received ones show it until their id is stored as
            // listened.
            voiceReadImage.setVisibility(mine || isListened() ? View.GONE : View.VISIBLE);
        }
        voiceImage.setOnClickListener(this);
    }

    private SharedPreferences listened() {
        return context.getSharedPreferences("voice_listened", Context.MODE_PRIVATE);
    }

    private boolean isListened() {
        return listened().getBoolean(message.getMsgId(), false);
    }

    @Override
    public void onClick(View v) {
        // Read before stopPlaying, which clears playing.
        boolean wasThis = playing == this;
        stopPlaying();
        if (wasThis) {
            return;
        }
        String path = ((EMVoiceMessageBody) message.getBody()).getLocalUrl();
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            AppUtils.showMsgCenter(context, "语音无法播放");
            stopPlaying();
            return;
        }
        playing = this;
        // Fades the icon from full to 30% opacity over 400 ms and back, repeating until
        // stopPlaying cancels it.
        pulse = ObjectAnimator.ofFloat(voiceImage, "alpha", 1f, 0.3f);
        pulse.setDuration(400);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.start();
        // Marked only after playback has started, so a voice that fails to play keeps its unread
        // mark.
        if (!mine && !isListened()) {
            listened().edit().putBoolean(message.getMsgId(), true).apply();
            if (voiceReadImage != null) {
                voiceReadImage.setVisibility(View.GONE);
            }
        }
    }

    private static void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playing != null) {
            if (playing.pulse != null) {
                playing.pulse.cancel();
                playing.pulse = null;
            }
            // Cancelling leaves the alpha where the animation stopped, so full opacity is restored
            // explicitly.
            playing.voiceImage.setAlpha(1f);
            playing = null;
        }
    }
}
