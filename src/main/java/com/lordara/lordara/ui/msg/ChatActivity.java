/*
 * Hosts one single or group conversation over the Hyphenate chat SDK: it shows the history in a
 * ChatListView and sends text, emoji, album photos, camera shots and hold-to-record voice
 * messages. History is read on a single-thread executor and handed back through MyHandler, which
 * either builds the ChatAdapter or prepends older pages to it, so setting chatAdapter to null
 * before a load forces a fresh list. Every outgoing message goes through sendChat(EMMessage),
 * which addresses it to `to`, shows it and refreshes the list when the SDK reports the result.
 * Incoming messages and reload requests arrive as EventBus events on the main thread, and the
 * input area switches between the keyboard, voice, emoji and attachment panels by toggling view
 * visibility.
 */
package com.lordara.lordara.ui.msg;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMMessage.ChatType;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.lordara.libs.photopicker.utils.PhotoPickerIntent;
import com.lordara.libs.util.FileUtil;
import com.lordara.lordara.R;
import com.lordara.lordara.app.AppBusEvent;
import com.lordara.lordara.app.Constants;
import com.lordara.lordara.bean.WordErrorData;
import com.lordara.lordara.cache.SharePrefUtil;
import com.lordara.lordara.helper.RecordManager;
import com.lordara.lordara.helper.WordCheckHelper;
import com.lordara.lordara.listener.OnLoadMoreListener;
import com.lordara.lordara.listener.OnRecordChangeListener;
import com.lordara.lordara.model.Chat;
import com.lordara.lordara.model.FaceText;
import com.lordara.lordara.ui.adapter.ChatAdapter;
import com.lordara.lordara.ui.adapter.EmoViewPagerAdapter;
import com.lordara.lordara.ui.adapter.EmoteAdapter;
import com.lordara.lordara.ui.base.BaseActionBarActivity;
import com.lordara.lordara.ui.user.UserCardActivity;
import com.lordara.lordara.utils.AppUtils;
import com.lordara.lordara.utils.BitmapUtil;
import com.lordara.lordara.utils.FaceTextUtils;
import com.lordara.lordara.view.list.ChatListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatActivity extends BaseActionBarActivity implements
        OnLoadMoreListener {
    /**
     * Chosen from the "type" intent extra: 1 means GroupChat, any other value or a missing extra
     * means Chat. It drives the title format, the header button, the chat type of each outgoing
     * message and the filter for incoming ones.
     */
    private EMMessage.ChatType chatType;

    protected ImageButton leftButton;
    protected ImageButton rightButton;
    protected TextView titleText;
    private EditText contentEdit;
    private TextView sendButton;
    private ChatListView mListView;

    private ImageButton emoButton;// 表情图标
    private ImageButton addButton;

    private View edit_layout;
    private View layout_more;// 多余 parent
    private View layout_emo;// 表情布局 parent
    private View layout_add;// 更多 parent

    private TextView tv_picture;// 照片
    private TextView tv_camera;// 照相
    private TextView tv_location;// 地理位置

    private Button btn_speak;
    private TextView btn_chat_keyboard;
    private TextView btn_chat_voice;

    private String to;// 对方环信名称
    private String name;// 此用户或群组名称
    /**
     * Created during field initialization, which runs on the main thread, so its messages are
     * handled on the UI thread where touching the list and adapter is allowed.
     */
    final MyHandler handler = new MyHandler();
    /**
     * Runs history loads and synthetic key presses one at a time, in submission order, off the UI
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ChatAdapter chatAdapter;
    private RecordManager recordManager;
    RelativeLayout layout_record;
    TextView tv_voice_tips;
    ImageView iv_record;
    private Drawable[] drawable_Anims;// 录音音量动画
    private ViewPager pager_emo;
    private ViewGroup pager_group;
    List<FaceText> emos;// 表情列表
    private ImageView[] pointViews;// point view array

    /**
     * Emoji per page; each grid page also gets one extra delete cell, so a full page shows 21
     * cells.
     */
    int empPageSize = 20;
    /**
     * Set when the camera is launched and read back in onActivityResult to find and then delete
     * the temporary capture file.
     */
    private String uploadFileName;// 临时照相文件名称

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for the onEventMainThread handlers below and is undone in
        // onDestroy.
        EventBus.getDefault().register(this);

        // `to` and `name` must be set before initView, which uses them for the title.
        to = getIntent().getStringExtra("to");
        name = getIntent().getStringExtra("name");
        if (getIntent().getIntExtra("type", 0) == 1) {
            chatType = ChatType.GroupChat;
        } else {
            chatType = ChatType.Chat;
        }

        // The layout must be inflated before initView looks up views and initListener attaches to
        // them.
        setContentView(R.layout.activity_chat);
        initView();
        initListener();
        // chatAdapter is still null here, so loadMoreData reads the whole conversation and
        // MyHandler creates the adapter.
        mListView.doMoreUI();
        loadMoreData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the getIntent calls below read the new extras instead
        // of the ones from onCreate.
        setIntent(intent);
        to = getIntent().getStringExtra("to");
        int type = getIntent().getIntExtra("type", 0);
        name = getIntent().getStringExtra("name");
        if (type == 1) {
            chatType = ChatType.GroupChat;
        } else {
            chatType = ChatType.Chat;
        }
        if (chatType == ChatType.GroupChat) {
            titleText.setText("*" + name + "*");
        } else {
            titleText.setText("@" + name);
        }
        mListView.doMoreUI();
        // With the adapter gone, loadMoreData treats the load as a first load and MyHandler
        // creates a new ChatAdapter, so the old conversation's rows are not mixed in.
        chatAdapter = null;
        onLoadMore();
    }

    @SuppressLint("NewApi")
    private void initView() {
        leftButton = (ImageButton) this.findViewById(R.id.left_button);
        rightButton = (ImageButton) this.findViewById(R.id.right_button);
        titleText = (TextView) this.findViewById(R.id.title_text);
        // Group titles are wrapped in asterisks and single-chat titles get an @ prefix;
        // onNewIntent repeats the same rule.
        if (chatType == ChatType.GroupChat) {
            titleText.setText("*" + name + "*");
        } else {
            titleText.setText("@" + name);
        }
        contentEdit = (EditText) this.findViewById(R.id.content_edit);
        sendButton = (TextView) this.findViewById(R.id.send_button);

        emoButton = (ImageButton) findViewById(R.id.btn_chat_emo);// 表情
        addButton = (ImageButton) findViewById(R.id.btn_chat_add);// 添加(位置,照片，相机)

        edit_layout = (View) findViewById(R.id.edit_layout);
        layout_more = (View) findViewById(R.id.layout_more);
        layout_emo = (View) findViewById(R.id.layout_emo);
        layout_add = (View) findViewById(R.id.layout_add);

        tv_picture = (TextView) findViewById(R.id.tv_picture);
        tv_camera = (TextView) findViewById(R.id.tv_camera);
        tv_location = (TextView) findViewById(R.id.tv_location);

        btn_speak = (Button) findViewById(R.id.btn_speak);
        btn_chat_keyboard = (Button) findViewById(R.id.btn_chat_keyboard);
        btn_chat_voice = (Button) findViewById(R.id.btn_chat_voice);

        mListView = (ChatListView) findViewById(R.id.listview);
        mListView.setOnMoreListener(this);

        // The right header button only opens a user card in single chat, so in group chat it shows
        // a group icon and the click handler ignores it.
        if (chatType == ChatType.GroupChat) {
            rightButton.setImageResource(R.drawable.top_chat_group_ic);
        } else {
            rightButton.setVisibility(View.INVISIBLE);
        }

        // Voice and emoji setup runs 400 ms after layout. Because btn_speak gets its touch
        // listener in that same delayed task, recording cannot start before recordManager and the
        // record panel views exist.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                initVoiceView();
                initEmoView();
            }
        }, 400);
    }

    /**
     * 初始化录音视图
     */
    private void initVoiceView() {
        // Looks up the recording overlay, then attaches the hold-to-talk listener and builds the
        // volume icons and the recorder.
        layout_record = (RelativeLayout) findViewById(R.id.layout_record);
        tv_voice_tips = (TextView) findViewById(R.id.tv_voice_tips);
        iv_record = (ImageView) findViewById(R.id.iv_record);
        btn_speak.setOnTouchListener(new VoiceTouchListen());
        initVoiceAnimRes();
        initRecordManager();
    }

    /**
     * 初始化话筒动画.
     */
    private void initVoiceAnimRes() {
        // Five volume frames; onVolumnChanged indexes this array directly, so reported volume
        // levels must be 0 to 4.
        drawable_Anims = new Drawable[] {
                getResources().getDrawable(R.drawable.chat_icon_voice2),
                getResources().getDrawable(R.drawable.chat_icon_voice3),
                getResources().getDrawable(R.drawable.chat_icon_voice4),
                getResources().getDrawable(R.drawable.chat_icon_voice5),
                getResources().getDrawable(R.drawable.chat_icon_voice6) };
    }

    /**
     * 初始化语音管理器
     */
    private void initRecordManager() {
        // Reacts to volume and elapsed-time reports from the recorder while a voice message is
        // being held.
        recordManager = new RecordManager();
        // 显示音量图片和录音时间变化
        recordManager.setOnRecordChangeListener(new OnRecordChangeListener() {
            @Override
            public void onVolumnChanged(int value) {
                // Swaps the microphone icon for the frame matching the current volume level.
                iv_record.setImageDrawable(drawable_Anims[value]);
            }

            // Upper limit of a recording in milliseconds, that is 60 seconds.
            final int maxTime = 60000;

            @Override
            public void onTimeChanged(long recordTime, String localPath) {
                // When the limit is reached the button is released and made unclickable, and the
                // overlay is hidden. Clickability returns 500 ms later so a held finger cannot
                // immediately start a new recording.
                if (recordTime >= maxTime) {
                    btn_speak.setPressed(false);
                    btn_speak.setClickable(false);
                    layout_record.setVisibility(View.INVISIBLE);
                    // 生成语音消息
                    Chat chat = new Chat();
                    // Rounds milliseconds up to whole seconds, e.g. 60001 ms gives 60 + 1 = 61.
                    chat.gcvl = (int) (recordTime / 1000 + (recordTime % 1000 != 0 ? 1
                            : 0));
                    chat.gcvul = recordManager.getFile().getAbsolutePath();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btn_speak.setClickable(true);
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * 初始化表情视图
     */
    private void initEmoView() {
        // Builds one grid page per block of empPageSize emoji, with a row of dot indicators below
        // the pager.
        pager_emo = (ViewPager) findViewById(R.id.pager_emo);
        pager_group = (ViewGroup) findViewById(R.id.pager_group);

        emos = FaceTextUtils.faceTexts;
        List<View> views = new ArrayList<View>();
        int media = AppUtils.getMediaHeight();
        // Each indicator dot is a square of the media height with the same size as left and right
        // margin.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(media, media);
        ll.setMargins(media, 0, media, 0);

        // 计算页数
        int emoPage = emos.size() / empPageSize
                + (emos.size() % empPageSize != 0 ? 1 : 0);

        pointViews = new ImageView[emoPage];

        // 添加视图
        for (int i = 0; i < emoPage; i++) {
            views.add(getGridView(i));
            pointViews[i] = new ImageView(this);
            // Only the first dot starts highlighted because the pager opens on page 0;
            // ImagePageChangeListener moves the highlight afterwards.
            if (i == 0) {
                pointViews[i]
                        .setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                pointViews[i]
                        .setBackgroundResource(R.drawable.page_indicator_default);
            }
            pager_group.addView(pointViews[i], ll);
        }

        pager_emo.setAdapter(new EmoViewPagerAdapter(views));
        // Keeps up to four pages on each side of the current one alive, so swiping back and forth
        // does not rebuild the grids.
        pager_emo.setOffscreenPageLimit(4);
        pager_emo.addOnPageChangeListener(new ImagePageChangeListener());
    }

    /**
     * 获取表情grid视图
     */
    private View getGridView(final int i) {
        View view = View.inflate(this, R.layout.include_emo_gridview, null);

        GridView gridview = (GridView) view.findViewById(R.id.gridview);
        List<FaceText> list = new ArrayList<FaceText>();
        int start = i * empPageSize;
        int end = start + empPageSize;
        if (end > emos.size()) {
            end = emos.size();
        }
        list.addAll(emos.subList(start, end));
        // The delete cell is recognised in the click handler by its name "emoji_del".
        FaceText faceText = new FaceText("emoji_del", "emoji_del");
        list.add(faceText);

        final EmoteAdapter gridAdapter = new EmoteAdapter(this, list);
        gridview.setAdapter(gridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                FaceText faceText = (FaceText) gridAdapter.getItem(position);
                if (faceText.name.equals("emoji_del")) {
                    // The delete cell sends a backspace key press, so the focused edit box removes
                    // the character before the cursor just as a keyboard would.
                    actionKey(KeyEvent.KEYCODE_DEL);
                } else {
                    String key = faceText.text.toString();
                    try {
                        if (contentEdit != null && !TextUtils.isEmpty(key)) {
                            // The emoji text is inserted at the cursor and the cursor is moved to
                            // just after it, e.g. with the cursor at 3 and a 4-character key it
                            // ends at 7.
                            int start = contentEdit.getSelectionStart();
                            CharSequence content = contentEdit.getText()
                                    .insert(start, key);
                            // Resetting the text puts the cursor back at the start, which is why
                            // the selection is set again below.
                            contentEdit.setText(content);
                            // 定位光标位置
                            CharSequence info = contentEdit.getText();
                            if (info instanceof Spannable) {
                                Spannable spanText = (Spannable) info;
                                Selection.setSelection(spanText,
                                        start + key.length());
                            }

                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        return view;
    }

    /**
     * 模拟按键 想要模拟的按键 在KeyEvent类中找
     */
    public void actionKey(final int keyCode) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Instrumentation 可以把任何KeyEvent对象向当前程序窗口分发
                    Instrumentation inst = new Instrumentation();
                    // 向当前的窗口类分发一个按键类
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One shared click listener dispatches on view id for the header buttons, the input bar and
     * the attachment panel. The editor's send action, the text watcher, the list scroll tracker
     * and the list touch handler are attached after it.
     */
    private void initListener() {
        View.OnClickListener myClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.left_button:
                    doFinish();
                    break;
                case R.id.right_button:
                    // The user card is only opened in single chat, and it parses `to` as an
                    // integer, so in that case `to` must be a decimal number string or
                    // Integer.valueOf throws.
                    if (chatType != ChatType.GroupChat) {
                        Intent intent = new Intent(ChatActivity.this,
                                UserCardActivity.class);
                        intent.putExtra("ui", Integer.valueOf(to));
                        startActivity(intent);
                    }
                    break;

                case R.id.send_button:
                    sendChat();
                    layout_more.setVisibility(View.GONE);
                    break;

                case R.id.content_edit:
                    // Tapping the input box scrolls to the newest message and collapses any open
                    // emoji or attachment panel so the keyboard has the space.
                    selectListEnd();
                    if (layout_more.getVisibility() == View.VISIBLE) {
                        layout_add.setVisibility(View.GONE);
                        layout_emo.setVisibility(View.GONE);
                        layout_more.setVisibility(View.GONE);
                    }
                    break;

                case R.id.tv_picture:
                    PhotoPickerIntent intent = new PhotoPickerIntent(
                            ChatActivity.this);
                    // Only a single photo may be picked, and the picker's own camera tile is
                    // turned off because the separate camera entry handles capture.
                    intent.setPhotoCount(1);
                    intent.setShowCamera(false);
                    startActivityForResult(intent, Constants.CODE_ALBUM);
                    break;

                case R.id.tv_camera:
                    try {
                        Intent intentCamera = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // The capture file is named after the current time in milliseconds inside
                        // the temporary directory. Its name is kept in uploadFileName so the
                        // result handler can find it.
                        uploadFileName = System.currentTimeMillis() + ".jpg";
                        intentCamera.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(FileUtil.getTempDir(),
                                        uploadFileName)));
                        // Request code 3 must match the camera case in onActivityResult.
                        startActivityForResult(intentCamera, 3);
                    } catch (Exception e) {
                        AppUtils.showMsgCenter(ChatActivity.this, "未找到系统相机程序");
                    }
                    break;

                case R.id.btn_chat_keyboard:
                    showEditState(false);
                    break;

                case R.id.btn_chat_voice:
                    // Voice mode hides the text row and any panel, shows the hold-to-talk button
                    // and the keyboard toggle, and closes the soft keyboard.
                    edit_layout.setVisibility(View.GONE);
                    layout_more.setVisibility(View.GONE);
                    btn_chat_voice.setVisibility(View.GONE);
                    btn_chat_keyboard.setVisibility(View.VISIBLE);
                    btn_speak.setVisibility(View.VISIBLE);
                    closeInput();
                    break;

                case R.id.btn_chat_emo:
                    // With no panel open, the emoji panel is opened. If the attachment panel is
                    // open it is swapped for emoji, and if the emoji panel is already open the
                    // whole panel is closed.
                    if (layout_more.getVisibility() == View.GONE) {
                        showEditState(true);
                    } else {
                        if (layout_add.getVisibility() == View.VISIBLE) {
                            layout_add.setVisibility(View.GONE);
                            layout_emo.setVisibility(View.VISIBLE);
                        } else {
                            layout_more.setVisibility(View.GONE);
                        }
                    }
                    break;

                case R.id.btn_chat_add:
                    // This mirrors the emoji button: it opens the attachment panel, swaps the
                    // emoji panel for it, or closes the panel if attachments were already showing.
                    if (layout_more.getVisibility() == View.GONE) {
                        layout_more.setVisibility(View.VISIBLE);
                        layout_add.setVisibility(View.VISIBLE);
                        layout_emo.setVisibility(View.GONE);
                        closeInput();
                    } else {
                        if (layout_emo.getVisibility() == View.VISIBLE) {
                            layout_emo.setVisibility(View.GONE);
                            layout_add.setVisibility(View.VISIBLE);
                        } else {
                            layout_more.setVisibility(View.GONE);
                        }
                    }
                    break;

                default:
                    break;
                }
            }

        };

        contentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Returning false leaves the IME action to its default handling after the message
                // has been sent.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChat();
                }
                return false;
            }
        });

        leftButton.setOnClickListener(myClickListener);
        rightButton.setOnClickListener(myClickListener);
        sendButton.setOnClickListener(myClickListener);
        emoButton.setOnClickListener(myClickListener);
        addButton.setOnClickListener(myClickListener);
        tv_picture.setOnClickListener(myClickListener);
        // tv_location shares the listener but has no case in the switch, so it falls through to
        // default and does nothing.
        tv_location.setOnClickListener(myClickListener);
        tv_camera.setOnClickListener(myClickListener);
        btn_chat_keyboard.setOnClickListener(myClickListener);
        btn_chat_voice.setOnClickListener(myClickListener);
        contentEdit.setOnClickListener(myClickListener);
        // Lets the send button replace the add button as soon as the box holds any text.
        contentEdit.addTextChangedListener(textWatcher);

        mListView.setMyScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Copies the visible window of the list into the adapter whenever it changes.
                if (chatAdapter != null) {
                    if (chatAdapter.firstVisibleItem != firstVisibleItem
                            && chatAdapter != null) {
                        chatAdapter.firstVisibleItem = firstVisibleItem;
                    }
                    if (chatAdapter.visibleItemCount != visibleItemCount
                            && chatAdapter != null) {
                        chatAdapter.visibleItemCount = visibleItemCount;
                    }
                }
            }
        });

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Any touch on the message list closes the keyboard and panels. Returning false
                // lets the list still scroll and handle clicks.
                closeInput();
                layout_more.setVisibility(View.GONE);
                layout_add.setVisibility(View.GONE);
                return false;
            }
        });

    }

    /**
     * Shows the text input row, hiding the voice button. isEmo true opens the emoji panel with the
     * keyboard closed; false closes the panels and opens the keyboard on the edit box.
     */
    private void showEditState(boolean isEmo) {
        edit_layout.setVisibility(View.VISIBLE);
        btn_chat_keyboard.setVisibility(View.GONE);
        btn_chat_voice.setVisibility(View.VISIBLE);
        btn_speak.setVisibility(View.GONE);
        contentEdit.requestFocus();
        if (isEmo) {
            layout_more.setVisibility(View.VISIBLE);
            layout_emo.setVisibility(View.VISIBLE);
            layout_add.setVisibility(View.GONE);
            closeInput();
        } else {
            layout_more.setVisibility(View.GONE);
            openInput(contentEdit);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks the raw text, so spaces alone still show the send button even though sendChat
            // trims them away.
            if (!TextUtils.isEmpty(s)) {
                sendButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Trims the input and rejects anything over 250 characters before passing it to the word
     * checker. Only if the check passes is the box cleared and a text message sent, so rejected
     * text stays in the box.
     */
    private void sendChat() {
        final String text = contentEdit.getText().toString().trim();
        if (text.length() > 250) {
            AppUtils.showMsgCenter(ChatActivity.this, "字数不能大于250个");
        } else {
            // The callback decides whether sending happens; checkError leaves the text as it is
            // and sends nothing.
            WordCheckHelper.checkText(this, text, new WordCheckHelper.WordCheckCallBack() {
                @Override
                public void checkPass() {
                    contentEdit.setText("");
                    EMMessage message = EMMessage
                            .createSendMessage(EMMessage.Type.TXT);
                    message.setChatType(chatType);
                    EMTextMessageBody txtBody = new EMTextMessageBody(text);
                    message.addBody(txtBody);
                    sendChat(message);
                }

                @Override
                public void checkError(WordErrorData wordErrorData) {
                }
            });
        }
    }

    /**
     * Sends any built message to `to`: it shows the message, registers a one-shot status callback,
     * hands the message to the SDK and scrolls to the end.
     */
    private void sendChat(final EMMessage message) {
        // setReceipt sets the recipient, which is a user name in single chat or a group id in
        // group chat.
        message.setReceipt(to);
        // The message is shown at once when chatAdapter exists, and updated when its status
        // callback fires.
        if (chatAdapter != null) {
            chatAdapter.addNewChat(message);
        }
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                AppUtils.log("聊天发送成功");
                // The callback removes itself after the first result, so the message keeps no
                // reference to this activity.
                message.setMessageStatusCallback(null);
                // Posting to a view runs the list refresh on the UI thread, whichever thread the
                // SDK used to report the result.
                sendButton.post(new Runnable() {
                    @Override
                    public void run() {
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                AppUtils.log("error:" + s);
                message.setMessageStatusCallback(null);
                sendButton.post(new Runnable() {
                    @Override
                    public void run() {
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onProgress(int i, String s) {
                AppUtils.log("progress:" + s);
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        selectListEnd();
    }

    @Override
    public void onLoadMore() {
        loadMoreData();
    }

    /**
     * Decides on the UI thread whether this is a first load or an older page, and captures the
     * oldest shown message id before switching to the executor, so the background task does not
     * read the adapter.
     */
    private void loadMoreData() {
        final boolean loadOlder = chatAdapter != null && chatAdapter.getCount() > 0;
        final String firstMsgId = loadOlder ? chatAdapter.getFirstMsgId() : null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                EMConversation conversation = EMClient.getInstance()
                        .chatManager()
                        .getConversation(to);
                List<EMMessage> list = null;
                if (conversation != null) {
                    // Older pages come from the database in blocks of 20 that end just before the
                    // oldest message shown. A first load takes every message the conversation
                    // currently holds.
                    if (loadOlder) {
                        list = conversation.loadMoreMsgFromDB(
                                firstMsgId, 20);
                    } else {
                        list = conversation.getAllMessages();
                    }
                }
                // A missing conversation or a null result becomes an empty list, which MyHandler
                // treats as "no more data".
                if (list == null) {
                    list = new ArrayList<EMMessage>();
                }

                // The result is copied into an ArrayList because Bundle only takes that type of
                // parcelable list.
                ArrayList<EMMessage> messages = new ArrayList<EMMessage>();
                messages.addAll(list);
                Bundle data = new Bundle();
                data.putParcelableArrayList("messages", messages);
                Message message = new Message();
                message.setData(data);
                message.what = 1;
                // The result goes to MyHandler, which applies it on the UI thread. MyHandler does
                // not check `what`.
                handler.sendMessage(message);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case Constants.CODE_ALBUM:
                List<String> photos = null;
                if (data != null) {
                    photos = data
                            .getStringArrayListExtra("SELECTED_PHOTOS");
                }
                if (photos != null && photos.size() > 0) {
                    // Only the first selected path is used, matching the single-photo limit set
                    // when the picker was opened.
                    Bitmap bitmap = BitmapFactory.decodeFile(photos.get(0));
                    bitmap = BitmapUtil.ResizeBitmapAsScreen(bitmap);
                    File uploadFile = BitmapUtil.saveBitmap2file(this, bitmap,
                            System.currentTimeMillis() + ".jpg");
                    if (uploadFile == null) {
                        AppUtils.showMsgCenter(this, "发生错误");
                    } else {
                        // Removes a leftover camera capture file from an earlier camera launch, if
                        // one was named.
                        if (!TextUtils.isEmpty(uploadFileName)) {
                            FileUtil.deleteDir(new File(FileUtil.getTempDir(),
                                    uploadFileName));
                        }

                        EMMessage message = EMMessage
                                .createSendMessage(EMMessage.Type.IMAGE);
                        message.setChatType(chatType);
                        EMImageMessageBody body = new EMImageMessageBody(
                                uploadFile);
                        message.addBody(body);
                        sendChat(message);

                        layout_more.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                Uri uri = null;
                Bitmap bitmap = null;
                // Some camera apps return a content Uri, which is read through the
                // ContentResolver. Otherwise the image is read from the EXTRA_OUTPUT file named by
                // uploadFileName.
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    try {
                        InputStream in = cr.openInputStream(uri);
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            // The stream is closed in finally so it is released even if decoding
                            // throws.
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(Uri.fromFile(
                            new File(FileUtil.getTempDir(), uploadFileName))
                            .getPath());
                }
                bitmap = BitmapUtil.ResizeBitmapAsScreen(bitmap);
                File uploadFile = BitmapUtil.saveBitmap2file(this, bitmap,
                        System.currentTimeMillis() + ".jpg");
                // The temporary capture is deleted whether or not saving the resized copy
                // succeeded.
                if (!TextUtils.isEmpty(uploadFileName)) {
                    FileUtil.deleteDir(new File(FileUtil.getTempDir(),
                            uploadFileName));
                }

                if (uploadFile == null) {
                    AppUtils.showMsgCenter(this, "发生错误");
                    break;
                }

                EMMessage message = EMMessage
                        .createSendMessage(EMMessage.Type.IMAGE);
                message.setChatType(chatType);
                EMImageMessageBody body = new EMImageMessageBody(uploadFile);
                message.addBody(body);
                sendChat(message);

                layout_more.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops EventBus delivering to this finished activity. After shutdown,
        // queued tasks still run but the executor accepts no new ones.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        executor.shutdown();
    }

    /**
     * Scrolls to the last row after 300 ms, which gives a just-added row time to reach the list
     * first.
     */
    private void selectListEnd() {
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(mListView.getCount() - 1);
            }
        }, 300);
    }

    /**
     * Reacts to chat events: type 1 adds an incoming message if it belongs to this conversation,
     * type 3 rebuilds the list from storage, and type 4 only redraws it.
     */
    public void onEventMainThread(AppBusEvent.EMMessageEvent event) {
        if (event.type == 1) {
            // For a group, the message's recipient must be this group id; for a single chat, its
            // sender must be the other user. So a group message from that same user does not
            // appear in the one-to-one chat.
            if ((chatType == ChatType.GroupChat && event.message.getTo().equals(
                    to))
                    || (event.message.getUserName().equals(to) && chatType == ChatType.Chat)) {
                if (chatAdapter != null) {
                    chatAdapter.addNewChat(event.message);
                }
                selectListEnd();
            }
        } else if (event.type == 3) {
            // Dropping the adapter makes the following load a full first load that replaces the
            // list.
            chatAdapter = null;
            loadMoreData();
        } else if (event.type == 4 && chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(AppBusEvent.UserEvent event) {
        // Type 6 rereads the logged-in user and closes the chat if nobody is logged in any more.
        if (event.type == 6) {
            loginUser = SharePrefUtil.getInstance().getLoginUser();
            refreshLoginView();
        }
    }

    private void refreshLoginView() {
        // A null user or an empty token both count as logged out.
        if (loginUser == null || TextUtils.isEmpty(loginUser.tk)) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        doFinish();
    }

    /**
     * Marks every message of this conversation as read and posts a RedIconNew(4) and a
     * conversation event so other screens can update their unread marks before this screen closes.
     * Nothing is posted if the SDK has no conversation for `to`.
     */
    protected void doFinish() {
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(to);
        if (conversation != null) {
            conversation.markAllMessagesAsRead();// 将当前会话的全部设成已读
            EventBus.getDefault().post(
                    new AppBusEvent.RedIconNew(4));
            EventBus.getDefault().post(new AppBusEvent.EMConversationEvent());
        }
        finish();
    }

    /**
     * 录音 OnTouchListener
     */
    class VoiceTouchListen implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = true;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recording needs external storage, so without it a message is shown and the
                // gesture is refused.
                if (AppUtils.checkSdCard()) {
                    try {
                        v.setPressed(true);
                        layout_record.setVisibility(View.VISIBLE);
                        tv_voice_tips.setText("手指上滑,取消发送");
                        tv_voice_tips.setTextColor(Color.WHITE);
                        // The file name comes from the current time in the logged-in user's voice
                        // directory, and loginUser.ui must be set here. If the start fails, the
                        // panel is hidden and the rest of the gesture is not delivered.
                        if (recordManager != null) {
                            File recordFile = new File(FileUtil.getVoiceDir(""
                                    + loginUser.ui),
                                    System.currentTimeMillis() + ".amr");
                            recordManager.startRecord(recordFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        v.setPressed(false);
                        layout_record.setVisibility(View.INVISIBLE);
                        ret = false;
                    }
                } else {
                    AppUtils.showMsgCenter(ChatActivity.this, "发送语音需要sdcard支持！");
                    ret = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A negative y means the finger has moved above the top edge of the button, which
                // is the cancel zone; the tip turns red while it is there.
                if (event.getY() < 0) {
                    tv_voice_tips.setText("松开手指，取消发送");
                    tv_voice_tips.setTextColor(getResources().getColor(
                            R.color.red));
                } else {
                    tv_voice_tips.setText("手指上滑,取消发送");
                    tv_voice_tips.setTextColor(Color.WHITE);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture stops the recorder, and nothing is sent.
                recordManager.stopRecord();
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // Lifting inside the cancel zone stops and discards the recording.
                if (event.getY() < 0) {
                    recordManager.stopRecord();
                    layout_record.setVisibility(View.INVISIBLE);
                } else {
                    long recordTime = recordManager.stopRecord();
                    // Only recordings longer than 500 ms are sent. Their length is rounded up to
                    // whole seconds, e.g. 2300 ms becomes 2 + 1 = 3 and 3000 ms stays 3.
                    if (recordTime > 500) {
                        layout_record.setVisibility(View.INVISIBLE);

                        int len = (int) (recordTime / 1000 + (recordTime % 1000 != 0 ? 1
                                : 0));

                        EMMessage message = EMMessage
                                .createSendMessage(EMMessage.Type.VOICE);
                        message.setChatType(chatType);
                        EMVoiceMessageBody body = new EMVoiceMessageBody(
                                recordManager.getFile(), len);
                        message.addBody(body);
                        sendChat(message);
                    } else {
                        // For a too-short recording the overlay shows a "too short" icon and
                        // message, and the button is disabled for 500 ms. After that the icon
                        // returns to the first volume frame for the next recording and the overlay
                        // is hidden.
                        iv_record
                                .setImageResource(R.drawable.chat_icon_voice_short);
                        tv_voice_tips.setText("说话时间太短");
                        tv_voice_tips.setTextColor(Color.WHITE);
                        btn_speak.setEnabled(false);
                        layout_record.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                iv_record.setImageDrawable(drawable_Anims[0]);
                                layout_record.setVisibility(View.INVISIBLE);
                                btn_speak.setEnabled(true);
                            }
                        }, 500);
                    }
                }
                break;

            default:
                ret = false;
                break;
            }
            return ret;
        }
    }

    /**
     * 页卡切换监听
     */
    class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            // Highlights the selected page's dot and resets every other dot to the default look.
            for (int i = 0; i < pointViews.length; i++) {
                pointViews[index]
                        .setBackgroundResource(R.drawable.page_indicator_focused);
                if (index != i) {
                    pointViews[i]
                            .setBackgroundResource(R.drawable.page_indicator_default);
                }
            }
        }
    }

    /**
     * Applies a history load on the UI thread. The first load creates the adapter and jumps to the
     * newest message; later loads put the older page in front of the current rows.
     */
    class MyHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            List<EMMessage> list = data
                    .getParcelableArrayList("messages");
            if (chatAdapter == null) {
                chatAdapter = new ChatAdapter(ChatActivity.this, list);
                mListView.setAdapter(chatAdapter);
                mListView.setSelection(mListView.getCount() - 1);
                // Pull-to-load-more is only enabled once the first page is shown, so an older-page
                // request never runs before the adapter exists.
                mListView.setDoMoreEnable(true);
            } else {
                // Older messages are put in front of the rows already shown.
                chatAdapter.list.addAll(0, list);
                chatAdapter.notifyDataSetChanged();
                // Moves the selection down by the number of new rows so the view stays near the
                // same message, e.g. by 20 after a full older page.
                mListView.setSelection(mListView.getSelectedItemPosition()
                        + list.size());
            }
            // An empty result tells the list there is nothing older, so it stops offering to load
            // more.
            if (list == null || list.size() == 0) {
                mListView.doneNoData();
            } else {
                mListView.doneMore();
            }
        }
    }

}
