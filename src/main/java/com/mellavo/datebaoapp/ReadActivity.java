/*
 * Shows a web article in a WebView and wraps it in a native bar for liking, commenting and
 * sharing. onCreate reads the article URL, id and title from the launching intent, asks the server
 * for the like and comment counts, then loads the page. Likes are toggled locally and remembered
 * per article id in preferences; the net change goes to the server only when the screen is
 * destroyed, and the counts are then broadcast on the EventBus under the tag "refresh". Comments
 * pass a login check before being posted, and sharing asks the page's JavaScript for share data,
 * which comes back through a JavaScript interface and opens a share popup. A custom WebViewClient
 * turns phone links into a confirm dialog, sends login pages to the native login screen, and tags
 * site URLs with client query parameters.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mellavo.datebaoapp.bean.ReadBean;
import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.DtbToast;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.SPUtils;
import com.mellavo.datebaoapp.view.MyDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * Article reader screen; JavaScript is enabled on purpose because the native bar drives the page
 * through javascript: calls and the page answers through the registered interface.
 */
@SuppressLint("SetJavaScriptEnabled")
public class ReadActivity extends BaseActivity {
    private WebView mWebView;
    private String url;
    private String id;
    private String titleTxt;
    private MyDialog mydialog;
    private View popView;
    private PopupWindow pop;
    private TextView qq, weixin, circle, sina, copy;

    private LinearLayout fl;
    private LinearLayout rl1, rl2;
    private EditText edit_in;
    private Button send;
    private ImageView zan;
    private ImageView pinglun;
    private TextView edit, zanNum, pinglunNum;
    private View parent;
    private InputMethodManager imm;
    /**
     * Smallest drag, in pixels, that the WebView touch listener treats as a scroll rather than a
     * tap or jitter.
     */
    private int mTouchSlop;
    /**
     * Touch-down coordinates; only y is read again, as the origin for measuring vertical drag in
     * ACTION_MOVE.
     */
    private int x;
    private int y;
    /**
     * Cached copy of the per-article flag stored in the like preferences under the article id; it
     * is re-read from preferences before each use, so the stored flag stays the source of truth.
     */
    private boolean isZan;
    private String weixin_desc;
    /**
     * Set from the server's canPraise field and overwritten with 0 or 1 by each like tap; in this
     * class it is otherwise only logged.
     */
    private int can;
    /**
     * Intent extra that defaults to -1 when absent; it is sent back to the server inside the
     * cookie header of the count and like requests.
     */
    private int articleImageAddPraise;
    private int add;
    /**
     * num is the like count shown on screen and moved by one per tap; pinglunNums is the comment
     * count that gets sent along with the like count in the "refresh" event.
     */
    private int num, pinglunNums;
    private int zanNums;
    /**
     * Counts like taps in this session; only its parity matters, because two taps cancel out and
     * leave the server state unchanged.
     */
    private int zanClicks = 0;
    /**
     * Share data that the page hands over through getShare, kept so the popup and share actions
     * can use it.
     */
    private String weixin_url, weixin_title, weixin_img;
    /**
     * Share SDK callback that is shared by every platform button in the popup; it reports the
     * outcome as a toast.
     */
    UMShareListener listener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(ReadActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
            // Only a successful share is counted, by a fire-and-forget request to the share
            // statistics endpoint.
            statistics();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(ReadActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(ReadActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        // The id is both the key for the local like flag and the aid sent with comments, likes and
        // statistics; a missing extra leaves it null.
        url = getIntent().getStringExtra("url");
        id = getIntent().getStringExtra("id");
        titleTxt = getIntent().getStringExtra("title");
        articleImageAddPraise = getIntent().getIntExtra("articleImageAddPraise",-1);
        //这个常量用来对滑动改变键盘隐藏进行设置
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        //最外层的Rl
        parent = findViewById(R.id.read_parent);
        //输入法的实例
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //标题栏
        ImageView back = (ImageView) findViewById(R.id.title_left);
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText(titleTxt);
        TextView right = (TextView) findViewById(R.id.title_right);
        right.setVisibility(View.VISIBLE);
        right.setText("分享");
        // Sharing starts in the page: this calls its androidGetinfo() function, and the page can
        // reply through the article_share interface, which opens the popup.
        right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("javascript:androidGetinfo()");
            }
        });
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Container whose click only shows a "cancel" toast.
        fl = (LinearLayout) findViewById(R.id.read_frame);
        //点击评论显示的两个Rl第一个
        rl1 = (LinearLayout) findViewById(R.id.read_first);
        //点击评论显示的两个Rl第二个
        rl2 = (LinearLayout) findViewById(R.id.read_second);
        //编辑框
        edit_in = (EditText) findViewById(R.id.read_edit_in);
        //发送消息
        send = (Button) findViewById(R.id.read_send_btn);
        //点赞
        zan = (ImageView) findViewById(R.id.read_zan_rl_img);
        //评论
        pinglun = (ImageView) findViewById(R.id.read_pinglun_rl_img);
        //评论输入框
        edit = (TextView) findViewById(R.id.read_edit);
        //点赞数
        zanNum = (TextView) findViewById(R.id.read_zan_rl_num);
        //评论数
        pinglunNum = (TextView) findViewById(R.id.read_pinglun_rl_num);
        //获取点赞数字以及与服务器绑定返回是否可点赞的结果
        getNumbers();
        //初始化Web
        buildWeb();
        //点击评论输入框,切换到输入布局
        edit.setOnClickListener(new OnClickListener() {
            // Swaps the summary bar (rl1) for the input bar (rl2) and focuses the edit box before
            // showing the keyboard, because showKeyboard needs a focused view to get a window
            // token.
            @Override
            public void onClick(View v) {
                rl1.setVisibility(View.GONE);
                rl2.setVisibility(View.VISIBLE);
                edit_in.setFocusable(true);
                edit_in.requestFocus();
                showKeyboard(ReadActivity.this);//打开键盘
            }
        });
        //WEBVIEW的点击
        mWebView.setOnTouchListener(new OnTouchListener() {
            // Any touch on the page closes the comment input and keyboard; moves are passed to the
            // WebView only when they do not exceed the touch slop downward.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the start point that ACTION_MOVE measures its drag from.
                        x = (int) event.getX();
                        y = (int) event.getY();
                        //隐藏键盘
                        if (imm.isActive() || rl2.getVisibility() == View.VISIBLE) {
                            hideKeyboard(ReadActivity.this);
                            rl2.setVisibility(View.GONE);
                            rl1.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    // yDistance is positive for a downward drag. Example with a slop of 16: down
                    // at y=100 and move to 130 gives 30 > 16, so the event is not forwarded and
                    // ret stays false; a move to 90 gives -10 and falls through to default.
                    case MotionEvent.ACTION_MOVE:
                        int yDistance = (int) (event.getY() - y);
                        //判断与原始下标得出的结果是否大于mTouchSlop来处理是否会隐藏键盘
                        if (yDistance > mTouchSlop) {
                            break;
                        }
                    // Reached by the fall-through from ACTION_MOVE and by every other action, such
                    // as ACTION_CANCEL; the result of the WebView's own handling becomes the
                    // listener's return value.
                    default:
                        ret = mWebView.onTouchEvent(event);
                        break;
                }
                // For ACTION_DOWN and ACTION_UP ret is false, so the event still goes on to the
                // WebView's normal handling.
                return ret;

            }
        });
        //评论
        pinglun.setOnClickListener(new OnClickListener() {
            // Plays a bounce pulse on the comment icon, growing to 1.5x and back over one second,
            // and then asks the page to scroll to its comment section.
            @Override
            public void onClick(View v) {
                //属性动画
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(pinglun, "scaleX", 1.0f, 1.5f,1.0f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(pinglun, "scaleY", 1.0f, 1.5f,1.0f);
                anim1.setInterpolator(new BounceInterpolator());
                anim2.setInterpolator(new BounceInterpolator());
                AnimatorSet set = new AnimatorSet();
                set.setDuration(1000);
                set.play(anim1).with(anim2);
                set.start();
                //滚动到评论区
                mWebView.loadUrl("javascript:scrollToComment()");
            }
        });
        //点赞
        zan.setOnClickListener(new OnClickListener() {
            // Toggles the like state at once on screen and in preferences, without a network call;
            // postZan sends the net result when the screen is destroyed.
            @Override
            public void onClick(View v) {
                // Counted before the toggle so that onDestroy can tell from parity whether the
                // final state differs from the starting one.
                zanClicks++;
                //属性动画
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(zan, "scaleX", 1.0f, 1.5f,1.0f);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(zan, "scaleY", 1.0f, 1.5f,1.0f);
                anim1.setInterpolator(new BounceInterpolator());
                anim2.setInterpolator(new BounceInterpolator());
                AnimatorSet set = new AnimatorSet();
                set.setDuration(1000);
                set.play(anim1).with(anim2);
                //获取
                isZan = SPUtils.getZanSP(ReadActivity.this).getBoolean(id, false);
                Log.e("long", isZan + "");
                // Not liked yet: the count goes up by one, the icon changes to the liked image and
                // the flag is stored as true; commit() writes the preference synchronously.
                if (!isZan) {
                    num = num + 1;
                    zan.setImageResource(R.drawable.zan77);
                    zanNum.setText(num + "");
                    can = 0;
                    Log.e("long", can + "点击增加");
                    SPUtils.getZanSP(ReadActivity.this).edit().putBoolean(id, true).commit();
                } else {
                    // Already liked: the unliked icon is shown, the count goes down by one and the
                    // flag is stored as false.
                    zan.setImageResource(R.drawable.zan771);
                    set.start();
                    num = num - 1;
                    zanNum.setText(num + "");
                    can = 1;
                    Log.e("long", can + "点击取消");
                    SPUtils.getZanSP(ReadActivity.this).edit().putBoolean(id, false).commit();
                }
                // Both animators run together on zan for one second with a bounce interpolator.
                set.start();
            }
        });
        fl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DtbToast.makeText(ReadActivity.this, "取消", Toast.LENGTH_SHORT);
                Log.e("long", "取消");
            }
        });
        //发送评论
        send.setOnClickListener(new OnClickListener() {
            // Posts a comment. An empty text only shows a toast, and a missing sid opens the login
            // screen. Lengths from 2 to 199 characters go through a server-side login check; over
            // 200 shows a length toast. A text of exactly 1 or exactly 200 characters matches none
            // of these branches, and nothing happens.
            @Override
            public void onClick(View v) {
                //获取评论内容
                final String content = edit_in.getText().toString();
                //判断评论是否为空,评论是否小于200字
                if (TextUtils.isEmpty(content)) {
                    // Checks for empty text first, so the length checks below only see non-empty
                    // text.
                    com.mellavo.datebaoapp.utils.T.showShort(ReadActivity.this, "评论不能为空！");
                } else {
                    //Cookie获取
                    final String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
                    // Both cookie values are read from separate preference files and default to
                    // empty strings.
                    String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
                    //判断用户是否登录
                    if (TextUtils.isEmpty(sid)) {
                        // Type 28 is passed to the login screen as its "type" extra; the same
                        // value is used when a login page is intercepted in the WebView.
                        Intent intent = new Intent(ReadActivity.this, LoginActivity.class);
                        intent.putExtra("type", 28);
                        startActivity(intent);
                    } else if (content.length() > 1 && content.length() < 200) {
                        // The progress dialog stays open until commit() gets a response or fails.
                        mydialog.show();
                        //检查用户是否处于登录状态
                        String laravel_session = SPUtils.getCookieSP(ReadActivity.this).getString("laravel_session", "");
                        // The server decides whether the stored session is still valid; login()
                        // and unLogin() are its two outcomes.
                        IsLogin.getInstance().isLoginForWeb(ReadActivity.this, sid, serverid, laravel_session, new LoginCallback() {
                            @Override
                            public void login() {
                                //用户已登录,直接提交
                                commit(sid, id, content);
                            }
                            // The stored login type picks the re-login route: 0 for custom login
                            // and 1 for the other route; any other value, including the -1
                            // default, does nothing more.
                            @Override
                            public void unLogin() {
                                //获取用户登录方式
                                int type = SPUtils.getLoginTypeSP(ReadActivity.this).getInt("times", -1);
                                // After re-login the sid is read again from preferences, because
                                // the one captured before the check may be stale.
                                if (type == 0) {//自定义登录
                                    IsLogin.getInstance().loginForCustom(ReadActivity.this, new LoginForDo() {
                                        @Override
                                        public void doAfter() {
                                            //登录后再提交
                                            String sid = SPUtils.getSP(ReadActivity.this).getString("sid", "");
                                            commit(sid, id, content);
                                        }
                                    });
                                } else if (type == 1) {//微信登录
                                    // Same as the custom route: read the new sid after login, then
                                    // submit the same content.
                                    IsLogin.getInstance().loginForWeiXin(ReadActivity.this, new LoginForDo() {
                                        @Override
                                        public void doAfter() {
                                            String sid = SPUtils.getSP(ReadActivity.this).getString("sid", "");
                                            commit(sid, id, content);//登录后再提交
                                        }
                                    });
                                }
                            }
                        });
                    } else if (content.length() > 200) {
                        // Only texts longer than 200 characters reach this toast.
                        com.mellavo.datebaoapp.utils.T.showShort(ReadActivity.this, "评论字数不能超过200字");
                    }
                }
            }
        });
    }

    /**
     * GET to the share statistics endpoint with the article id in the source parameter; the raw
     * response text is shown as a toast, and failures are ignored.
     */
    private void statistics() {
        HttpUtils http = new HttpUtils();
        String urlss = "http://m.portal.example/api2/find/ShareStatistics?source=android_find_jpnr_"+ id;
        Log.e("long", urlss + "");
        http.send(HttpRequest.HttpMethod.GET, urlss, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("long", result + "");
                com.mellavo.datebaoapp.utils.T.showShort(ReadActivity.this, result);
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * Passes activity results on to the share SDK so that it can finish platform share flows and
     * call the listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, shares that return through onActivityResult would not reach the
        // listener callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    //初始化分享的PopupWindow
    private void initPop(final String weixin_url, final String weixin_title, final String weixin_desc, final String weixin_img) {
        // A new popup and new click handlers are built every time share data arrives; the share
        // buttons use the four arguments, not the fields.
        popView = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
        pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background together with outside touchability lets a touch outside the popup
        // dismiss it, and focusability lets it take key events such as back.
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        qq = (TextView) popView.findViewById(R.id.pop_qq);
        weixin = (TextView) popView.findViewById(R.id.pop_weixin);
        circle = (TextView) popView.findViewById(R.id.pop_circle);
        sina = (TextView) popView.findViewById(R.id.pop_sina);
        copy = (TextView) popView.findViewById(R.id.pop_copy);
        //复制链接
        copy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only the share URL as plain text, then closes the popup.
                ClipboardManager c = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                c.setText(weixin_url);
                pop.dismiss();
                com.mellavo.datebaoapp.utils.T.showShort(ReadActivity.this, "链接已复制到手机剪贴板");
            }
        });
        //分享到微博
        sina.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The weibo-style share has no title or target URL field here, so the URL is added
                // to the text after the description.
                new ShareAction(ReadActivity.this).setPlatform(SHARE_MEDIA.SINA)
                        .setCallback(listener)
                        .withText(weixin_desc + "网址链接 " + weixin_url)
                        .withMedia(new UMImage(ReadActivity.this, weixin_img))
                        .share();
            }
        });
        //分享到QQ
        qq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // QQ, WeChat and WeChat Moments use the same build: title, description, image from
                // the page's image address, and the URL as the target link.
                new ShareAction(ReadActivity.this).setPlatform(SHARE_MEDIA.QQ)
                        .setCallback(listener)
                        .withTitle(weixin_title)
                        .withText(weixin_desc)
                        .withMedia(new UMImage(ReadActivity.this, weixin_img))
                        .withTargetUrl(weixin_url)
                        .share();
            }
        });
        //分享到微信
        weixin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(ReadActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                        .setCallback(listener)
                        .withTitle(weixin_title)
                        .withText(weixin_desc)
                        .withMedia(new UMImage(ReadActivity.this, weixin_img))
                        .withTargetUrl(weixin_url)
                        .share();
            }
        });
        //分享到微信圈
        circle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(ReadActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .setCallback(listener)
                        .withTitle(weixin_title)
                        .withText(weixin_desc)
                        .withMedia(new UMImage(ReadActivity.this, weixin_img))
                        .withTargetUrl(weixin_url)
                        .share();
            }
        });
    }

    /**
     * Posts the comment form with the SERVERID cookie and the sid, article id and content; a
     * response code of 0 means the comment was accepted.
     */
    private void commit(String sid, String aid, final String content) {
        String url = "https://m.portal.example/api2/find/ajaxArticleComment";
        RequestParams params = new RequestParams();
        String serverid = SPUtils.getServeridSP(this).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID=" + serverid);
        params.addBodyParameter("sid", sid);
        // Platform code 4 is sent as a string form field.
        params.addBodyParameter("platform", String.valueOf(4));
        params.addBodyParameter("aid", aid);
        params.addBodyParameter("content", content);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("long", result + "");
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code");
                    int num = json.optInt("num");
                    // On success the page reloads its comments through iosAndroidComment(), the
                    // bar switches back to summary mode, and the input is cleared with the
                    // keyboard hidden.
                    if (code == 0) {
                        mydialog.dismiss();
                        mWebView.loadUrl("javascript:iosAndroidComment()");
                        rl2.setVisibility(View.GONE);
                        rl2.clearFocus();
                        rl1.setVisibility(View.VISIBLE);
                        // The local counter moves up by one for the "refresh" event, while the
                        // label shows the server's "num"; the two can differ if other users
                        // commented in the meantime.
                        pinglunNums ++;
                        pinglunNum.setText(String.valueOf(num));
                        hideKeyboard(ReadActivity.this);//隐藏键盘
                        edit_in.setText("");//清空评论输入框
                    } else {
                        // A non-zero code shows the server's "message" text; a missing message
                        // shows an empty toast.
                        mydialog.dismiss();
                        com.mellavo.datebaoapp.utils.T.showShort(ReadActivity.this, json.optString("message"));
                    }
                } catch (JSONException e) {
                    // Dismissing here as well keeps the dialog from staying open when the body is
                    // not JSON.
                    e.printStackTrace();
                    mydialog.dismiss();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                mydialog.dismiss();
                com.mellavo.datebaoapp.utils.T.showShort(ReadActivity.this, "网络连接错误");
            }
        });
    }

    /**
     * Creates the progress dialog before the page loads, because MyWebViewClient.onPageStarted
     * shows it as soon as the first load begins.
     */
    private void buildWeb() {
        mydialog = MyDialog.createDialog(this);
        mWebView = (WebView) findViewById(R.id.read_web);
        mWebView.getSettings().setJavaScriptEnabled(true); // 支持js
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.setWebChromeClient(new MyChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        // Exposes JSInterfaceForArticleShare to page scripts as window.article_share; only its
        // @JavascriptInterface method getShare can be called.
        mWebView.addJavascriptInterface(new JSInterfaceForArticleShare(), "article_share");
        mWebView.loadUrl(url);
    }

    /**
     * Sends the final like state: add=1 when the stored flag says liked and add=-1 when it does
     * not, together with the article id and platform.
     */
    private void postZan() {
        Log.e("long", can + "");
        isZan = SPUtils.getZanSP(ReadActivity.this).getBoolean(id, false);
        Log.e("long",isZan + "");
        if (isZan) {//已经点了
            add = 1;
        } else {//未点赞
            add = -1;
        }
        Log.e("long", add + "状态");
        // Example: article id 42 while liked gives the query aid=42&add=1&platform=android.
        String url = "http://m.portal.example/api2/find/ajaxAddPraise?aid=" + id + "&add=" + add + "&platform=android";
        HttpUtils http = new HttpUtils();
        String serverid = SPUtils.getServeridSP(ReadActivity.this).getString("SERVERID", "");
        String laravel_session = SPUtils.getCookieSP(ReadActivity.this).getString("laravel_session", "");
        SPUtils.getCookieSP(ReadActivity.this).getString("PHPSESSID", "");
        RequestParams params = new RequestParams();
        params.addHeader("COOKIE", "SERVERID=" + serverid);
        // Adds a second COOKIE header next to the SERVERID one, of the form
        // articleImageAddPraise<id>=<extra value>;<laravel session>.
        params.addHeader("COOKIE", "articleImageAddPraise" + id + "=" + articleImageAddPraise + ";" + laravel_session );
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("long", result + "");
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code");
                    // can is updated from the response even when code is not 0.
                    can = json.optInt("canPraise");
                    String message = json.optString("praise");
                    Log.e("long", message + "返回的赞数");
                    if (code == 0) {
                        zanNum.setText(message);
                        // The event payload is "<likes>#<comments>" with the tag "refresh", the
                        // same format that onDestroy posts.
                        EventBus.getDefault().post(message + "#" + pinglunNums, "refresh");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * Loads the like and comment counts, seeds num and pinglunNums from them, and sets the like
     * icon from the stored flag rather than from the server.
     */
    private void getNumbers() {
        String url = "http://m.portal.example/api2/find/num?id=" + id + "&platform=android";
        String laravel_session = SPUtils.getCookieSP(ReadActivity.this).getString("laravel_session", "");
        Log.e("long", "laravel_session的值" + (TextUtils.isEmpty(laravel_session) ? "为空" : "已获取"));
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // Example: id "7" with the extra missing gives "articleImageAddPraise7=-1;" followed by
        // the stored session value.
        params.addHeader("COOKIE", "articleImageAddPraise" + id + "=" + articleImageAddPraise + ";" + laravel_session );
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("long", result + "");
                Gson gson = new Gson();
                ReadBean bean = gson.fromJson(result, ReadBean.class);
                ReadBean.ReadBeanData data = bean.getData();
                // A response without a data object leaves the labels and counters untouched.
                if (data == null) return;
                // praise comes as a string and is parsed with Integer.valueOf, which throws
                // NumberFormatException on a non-numeric value.
                zanNums = Integer.valueOf(data.getPraise());
                pinglunNums = data.getCommentCount();
                zanNum.setText(data.getPraise());
                // num becomes the starting point that later like taps move up or down by one.
                num = zanNums;
                pinglunNum.setText(String.valueOf(data.getCommentCount()));
                can = data.getCanPraise();
                isZan = SPUtils.getZanSP(ReadActivity.this).getBoolean(id, false);
                Log.e("long",isZan + "");
                // The icon follows the flag stored on this device, so a like made elsewhere does
                // not show as liked here.
                if (isZan) {
                    zan.setImageResource(R.drawable.zan77);
                } else {
                    zan.setImageResource(R.drawable.zan771);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * Back first closes the comment input bar, then steps back through the WebView history, and
     * only then closes the screen.
     */
    @Override
    public void onBackPressed() {
        // Checks the input bar's visibility, not the keyboard's; the keyboard itself is not hidden
        // here.
        if (rl2.getVisibility() == View.VISIBLE) {//键盘显示的时候,关闭键盘
            rl2.setVisibility(View.GONE);
            rl1.setVisibility(View.VISIBLE);
        } else {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Settles the like state when the screen goes away: an odd tap count means the state changed,
     * so postZan reports it; an even count means no change, so the counts are only broadcast
     * locally.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Example: three taps give 3 % 2 == 1, so the server is updated; two taps give 0, so only
        // the event is posted.
        if (zanClicks % 2 == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postZan();
                }
            }).start();
        } else if (zanClicks % 2 == 0) {
            // Posts the current local like count and the comment count under the "refresh" tag so
            // that listeners can update their lists.
            EventBus.getDefault().post(num + "#" + pinglunNums, "refresh");
        }
    }

    /**
     * Hides the soft keyboard through the window token of whichever view has focus; with no
     * focused view it does nothing.
     */
    public static void hideKeyboard(Context context) {
        Activity activity = (Activity) context;
        if (activity == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() is checked first so that no hide request goes out when no input connection is
        // active.
        if (imm.isActive()) {
            if (activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
    }

    /**
     * Expects the caller to have given a view focus first, as the comment box click does, because
     * getCurrentFocus() supplies the window token.
     */
    @SuppressWarnings("static-access")
    public static void showKeyboard(Context context) {
        Activity activity = (Activity) context;
        if (activity == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(activity.getCurrentFocus()
                .getWindowToken(), 0);
        // toggleSoftInput switches the current keyboard state, and HIDE_NOT_ALWAYS is the flag for
        // the hide direction.
        imm.toggleSoftInput(0, imm.HIDE_NOT_ALWAYS);
    }

    /**
     * Bridge that page scripts call, under the name article_share, with the URL, title,
     * description and image to share.
     */
    public class JSInterfaceForArticleShare {
        @JavascriptInterface
        public void getShare(String url, String shareTitle, String shareInfo, String shareImg) {
            // The fields are written on the JavaScript bridge thread and then read on the UI
            // thread inside the posted Runnable.
            weixin_url = url;
            weixin_title = shareTitle;
            weixin_desc = shareInfo;
            weixin_img = shareImg;
            Log.e("long", url + "==" + shareTitle + "==" + shareInfo + "==" + shareImg);
            // Popup creation and showing touch views, so they are posted to the main thread; the
            // popup is anchored to the bottom of the root layout.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initPop(weixin_url, weixin_title, weixin_desc, weixin_img);
                    pop.setAnimationStyle(R.style.popWindow_animation);
                    pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                }
            });
        }
    }

    /**
     * Both overrides only call the superclass, so page progress and window close keep the default
     * behaviour.
     */
    private class MyChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }
    }

    /**
     * Handles phone links, login redirects and the tagging of site URLs with client parameters.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * tel: links open a confirm dialog and the method returns true, so the WebView does not
         * try to load them; any other URL returns false and loads normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (url.startsWith("tel:")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReadActivity.this);
                builder.setTitle("提示");
                builder.setMessage("点击确认拨打客服电话");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_CALL dials at once without opening the dialer, and it needs the
                        // CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Runs for every page start: shows the loading dialog, stops login pages in favour of the
         * native login, and reloads site pages with client parameters added.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e("long", url);
            mydialog.show();
            // A login URL means the session is gone: loading stops, the native login screen opens,
            // and this screen finishes.
            if (url.contains("/account/login")) {
                view.stopLoading();
                Intent intent = new Intent(ReadActivity.this, LoginActivity.class);
                intent.putExtra("type", 28);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
                // Clears the three preference files that hold the session and cookie values, then
                // removes all WebView cookies, so the next login starts clean.
                ReadActivity.this.getSharedPreferences("servercookie", ReadActivity.this.MODE_PRIVATE).edit().clear().commit();
                ReadActivity.this.getSharedPreferences("appcookie", ReadActivity.this.MODE_PRIVATE).edit().clear().commit();
                ReadActivity.this.getSharedPreferences("mellavo", ReadActivity.this.MODE_PRIVATE).edit().clear().commit();
                // CookieSyncManager needs createInstance before getInstance; sync() writes the
                // cookie removal to storage.
                CookieSyncManager.createInstance(ReadActivity.this.getApplicationContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            } else {
                // The marker check stops the loop: the reloaded URL already contains the client
                // parameters, so it is not changed again. Payment-related URLs are left alone.
                if (!TextUtils.isEmpty(url)) {
                    if (url.contains("m.portal.example") && !url.contains("alipay.com") && !url.contains("pay/return") && !url.contains("client_type=ios&pk_campaign=from_android") && !url.contains("pay.portal.example")) {
                        // Example: a URL without "?" becomes
                        // <url>?client_type=ios&pk_campaign=from_android&client_version=2.4.3, and
                        // one that already has "?" gets the same parameters after an ampersand.
                        if (url.contains("?")) {
                            url += "&client_type=ios&pk_campaign=from_android&client_version=2.4.3";
                        } else {
                            // A union pay return URL without a query string gets no parameters, so
                            // the "?" check below does not reload it.
                            if (!url.contains("/pay/unionpayreturn")) {
                                url += "?client_type=ios&pk_campaign=from_android&client_version=2.4.3";
                            }
                        }
                        // The page is reloaded with the tagged URL; the changed local url is also
                        // what the superclass receives below.
                        if (url.contains("?")) view.loadUrl(url);
                    }

                    // The second host gets client_type=android and its own version value; its
                    // marker check likewise stops repeated reloads.
                    if (url.contains("m.insure-site.example") && !url.contains("alipay.com") && !url.contains("pay/return") && !url.contains("client_type=android&pk_campaign=from_android")) {
                        if (url.contains("?")) {
                            url += "&client_type=android&pk_campaign=from_android&client_version=2.4.2";
                        } else {
                            if (!url.contains("/pay/unionpayreturn")) {
                                url += "?client_type=android&pk_campaign=from_android&client_version=2.4.2";
                            }
                        }
                        if (url.contains("?")) view.loadUrl(url);
                    }
                }
                // The superclass runs for every URL except intercepted login pages.
                super.onPageStarted(view, url, favicon);
            }
        }

        /**
         * Each dismiss pairs with the show in onPageStarted, so the dialog closes once a page
         * finishes loading.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mydialog.dismiss();
        }
    }
}
