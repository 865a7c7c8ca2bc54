/*
 * Shows a live countdown to a target date in a TextView, with the wording chosen by an order
 * status and a leader flag. cDown runs a Timer task every second that splits the remaining time
 * into days, hours, minutes and seconds; MyHandler then formats them on the handler's thread. Both
 * sides lock the OrderCountDown instance around these four fields, so a reader never sees a
 * half-updated set.
 */
package com.lordara.lordara.helper;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OrderCountDown {
    // 创建Timer时间
    private Timer timer;
    // 目标时间 毫秒数
    private long longTime;
    // 当前时间 毫秒数
    private long currentTime;
    // 时间差
    private long distTime;
    private long day;
    private long hour;
    private long minutes;
    private long seconds;
    private MyHandler handler;
    private TextView textView;
    private int status;
    private boolean leader;

    public OrderCountDown(TextView tv, int status) {
        this(tv, status, false);
    }

    /**
     * The handler is created here, so text updates run on the thread that builds this object.
     */
    public OrderCountDown(TextView tv, int status, boolean leader) {
        textView = tv;
        this.status = status;
        this.leader = leader;
        handler = new MyHandler();
    }

    public void cDown(final Date date) {
        // Calling cDown again replaces any running timer, so only one countdown writes to the
        // view.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // 毫秒
                longTime = cal.getTimeInMillis();
                currentTime = new Date().getTime();
                synchronized (OrderCountDown.this) {
                    distTime = longTime - currentTime;
                    // At or past the target the gap is clamped to zero and this task cancels
                    // itself, but the message below is still sent once more.
                    if (distTime <= 0) {
                        distTime = 0;
                        cancel();
                    }
                    // For example 90061000 ms is 90061 s: 1 day (86400 s), then 3661 s is 1 hour,
                    // 61 s is 1 minute, leaving 1 second.
                    day = distTime / 1000 / (24 * 60 * 60);
                    hour = (distTime / 1000 - day * 24 * 60 * 60) / (60 * 60);
                    minutes = (distTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60) / 60;
                    seconds = distTime / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - minutes * 60;
                }
                handler.sendEmptyMessage(1);
            }

        }, 0, 1000);
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder builder = new StringBuilder();
            synchronized (OrderCountDown.this) {
                if (day > 0) {
                    builder.append(day + "天");
                }
                if (hour > 0) {
                    builder.append(hour + "时");
                }
                if (minutes > 0) {
                    builder.append(minutes + "分");
                }
                if (seconds > 0) {
                    builder.append(seconds + "秒");
                }
            }
            // Zero units are left out, so 1 day 0 h 5 min reads "1天5分", and a finished countdown
            // gives an empty string; statuses other than 1, 2 and 6 leave the text unchanged.
            switch (status) {
                case 1:   // 未付款
                    textView.setText("付款倒计时：" + builder.toString());
                    break;
                case 2:
                    if (leader) {
                        textView.setText("剩余时间" + builder.toString() + "，逾期平台将通过用户审核申请。");
                    } else {
                        textView.setText("如果领队在" + builder.toString() + "未处理审核，即视为审核通过。\n如果审核不通过，平台会自动退款给用户，返还至钱包内。");
                    }
                    break;
                case 6:
                    if (leader) {
                        textView.setText("剩余时间" + builder.toString() + "，逾期平台将自动退款给旅客");
                    } else {
                        textView.setText("如果领队在" + builder.toString() + "未处理审核，平台将自动退款给您。\n如果领队不同意退款，您可以与领队协商或联系平台客服解决。");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops the timer and drops any queued update; it uses timer directly, so cDown must have run
     * first.
     */
    public void clear() {
        timer.cancel();
        handler.removeMessages(1);
    }
}
