/*
 * Collects the insured person's and the policy holder's names, ID numbers and phone number, then
 * posts them as a signed free-purchase order. Once the insured ID reaches 18 characters, the birth
 * date inside it decides whether the minor-holder form or the adult-holder form is visible. The
 * adult form has a same-person checkbox. freebuyLogin validates whichever form is shown. Each user
 * action (picking an insured contact, picking a holder contact, submitting) first asks the islogin
 * endpoint whether the stored sid is valid, and may silently log in again or send the user to
 * LoginActivity. Every request sends a SERVERID cookie from its own preferences file and stores
 * any new value the server returns.
 */
package com.mellavo.datebaoapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.FrequentuserBean;
import com.mellavo.datebaoapp.bean.FrequentuserBean.FrequentItem;
import com.mellavo.datebaoapp.utils.ClickUtils;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.T;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the submit button, the back arrow and the two
 * frequent-contact links, and handles results from FrequentuserDialogActivity in onActivityResult.
 */
public class EditInfoActivity extends BaseActivity implements OnClickListener {


    private LinearLayout applicant_ID_ll;
    private LinearLayout applicant_name_ll;
    private Button sure;
    private ImageView mBack;
    private CheckBox box;
    private EditText recognizee_name;
    private EditText recognizee_ID;
    private EditText applicant_name;
    private EditText applicant_ID;
    private EditText applicant_phone;
    /**
     * Session id read from preferences in onCreate. Successful login callbacks overwrite it, and
     * the minor-holder submit re-reads it. An empty value makes the submit button open
     * LoginActivity instead of submitting.
     */
    private String sid;
    private TextView recognizee_usual;
    private TextView applicant_usual;
    private LinearLayout applicant_issame;
    /**
     * Insured name and ID are cached here by the text watcher, by the contact picker and by
     * freebuyLogin. The same-person submit path and the holder-picker result read
     * recognizee_ID_str instead of re-reading the EditText.
     */
    private String recognizee_name_str;
    private String recognizee_ID_str;
    private LinearLayout applicant_young;
    private LinearLayout applicant_adult;
    private EditText applicant_young_name;
    private EditText applicant_young_ID;
    private String applicant_young_name_str;
    private String applicant_young_ID_str;
    private EditText applicant_young_phone;
    private String applicant_young_phone_str;
    private String applicant_ID_str;
    private String applicant_phone_str;
    private String applicant_name_str;
    /**
     * Product identifier passed in by the starting intent. It is sent as the product_id body field
     * and is also part of every freebuy signature string.
     */
    private String product_id;
    /**
     * Progress dialog created just before a freebuy POST and dismissed in both the success and
     * failure callbacks of that request.
     */
    private ProgressDialog dialog;
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editinfo);
        // The caller must put a "product_id" string extra; without it the field stays null and
        // String.valueOf turns it into the text "null" in the order and signature.
        product_id = getIntent().getStringExtra("product_id");
        SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
        // An empty default means "not logged in", which onClick checks before submitting.
        sid = sp.getString("sid", "");
        // Order matters: initView must bind every view before setListener and initAction
        // dereference them, or those calls would hit null fields.
        initView();
        setListener();
        initAction();
        getContent();
    }

    private void getContent() {
    }


    /**
     * Installs the watcher that picks the holder form from the insured person's age, then sets the
     * holder-contact link's visibility from the checkbox's current state.
     */
    private void initAction() {
        recognizee_ID.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs only when the ID is exactly 18 characters, so the substring reads below
                // stay inside the text. Shorter input leaves the forms as they were.
                if (recognizee_ID.getText().length() == 18) {
                    recognizee_name_str = recognizee_name.getText().toString();
                    recognizee_ID_str = recognizee_ID.getText().toString();

                    // Characters 6 to 9 hold the birth year, 10 to 11 the month and 12 to 13 the
                    // day. For example, an ID whose characters 6 to 13 are a date gives bir from
                    // the first four digits.
                    String birth = recognizee_ID_str.subSequence(6, 10).toString();
                    // Formats today as yyyy/MM/dd so the year sits at 0 to 4, the month at 5 to 7
                    // and the day at 8 to 10 for the substring calls below.
                    String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis()));
                    int current = Integer.valueOf(today.substring(0, 4));
                    int bir = Integer.valueOf(birth);
                    // Age is decided by the year difference first. Under 18 always shows the
                    // minor-holder form, over 18 always the adult form, and exactly 18 falls
                    // through to compare month and then day.
                    if(current-bir < 18){
                            // Minor holder: the separate holder name, ID and phone form is shown,
                            // the adult form is hidden, and the holder-contact link is made
                            // visible.
                            applicant_young.setVisibility(View.VISIBLE);
                            applicant_adult.setVisibility(View.GONE);
                            applicant_usual.setVisibility(View.VISIBLE);
                    }else if(current-bir == 18){
                            // The year difference is exactly 18, so the birth month decides. If
                            // the current month is past the birth month, the person counts as
                            // adult; if it is before, as minor; if it is equal, the day decides.
                            String month = recognizee_ID_str.subSequence(10, 12).toString();
                            int cur = Integer.valueOf(today.substring(5, 7)) ;
                            int monthbir = Integer.valueOf(month);
                            if(cur-monthbir > 0){
                                applicant_young.setVisibility(View.GONE);
                                applicant_adult.setVisibility(View.VISIBLE);
                                // The checkbox behaviour is attached only when the adult form is
                                // chosen. Checking it hides the holder name and ID rows and the
                                // holder-contact link, because the insured person is then also the
                                // holder.
                                box.setOnClickListener(new OnClickListener() {
                                    
                                    @Override
                                    public void onClick(View v) {
                                        if (box.isChecked()) {
                                            applicant_name_ll.setVisibility(View.GONE);
                                            applicant_ID_ll.setVisibility(View.GONE);
                                            applicant_usual.setVisibility(View.INVISIBLE);
                                        } else {
                                            applicant_name_ll.setVisibility(View.VISIBLE);
                                            applicant_ID_ll.setVisibility(View.VISIBLE);
                                            applicant_usual.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }else if(cur-monthbir < 0){
                                // The birth month is still ahead this year, so the insured person
                                // is not yet 18 and the minor-holder form is used.
                                applicant_young.setVisibility(View.VISIBLE);
                                applicant_adult.setVisibility(View.GONE);
                                applicant_usual.setVisibility(View.VISIBLE);
                            }else if(cur-monthbir == 0){
                                // Same month as the birthday: reaching or passing the birth day
                                // counts as adult. For example, with birth day 15, day 15 or later
                                // selects the adult form and day 14 selects the minor form.
                                String day = recognizee_ID_str.subSequence(12, 14).toString();
                                int daycur = Integer.valueOf(today.substring(8, 10)) ;
                                int daybir = Integer.valueOf(day);
                                if(daycur - daybir < 0){
                                    applicant_young.setVisibility(View.VISIBLE);
                                    applicant_adult.setVisibility(View.GONE);
                                    applicant_usual.setVisibility(View.VISIBLE);
                                }else{
                                    applicant_young.setVisibility(View.GONE);
                                    applicant_adult.setVisibility(View.VISIBLE);
                                    box.setOnClickListener(new OnClickListener() {
                                        
                                        @Override
                                        public void onClick(View v) {
                                            if (box.isChecked()) {
                                                applicant_name_ll.setVisibility(View.GONE);
                                                applicant_ID_ll.setVisibility(View.GONE);
                                                applicant_usual.setVisibility(View.INVISIBLE);
                                            } else {
                                                applicant_name_ll.setVisibility(View.VISIBLE);
                                                applicant_ID_ll.setVisibility(View.VISIBLE);
                                                applicant_usual.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                    }else if(current-bir > 18){
                        // More than 18 birth years have passed, so the adult form is shown without
                        // any month or day comparison.
                        applicant_young.setVisibility(View.GONE);
                        applicant_adult.setVisibility(View.VISIBLE);
                        // The listener is set again each time this branch runs, so repeated edits
                        // of the ID replace the previous listener rather than adding another.
                        box.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                if (box.isChecked()) {
                                    applicant_name_ll.setVisibility(View.GONE);
                                    applicant_ID_ll.setVisibility(View.GONE);
                                    applicant_usual.setVisibility(View.INVISIBLE);
                                } else {
                                    applicant_name_ll.setVisibility(View.VISIBLE);
                                    applicant_ID_ll.setVisibility(View.VISIBLE);
                                    applicant_usual.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
                

            }
        });
        // Syncs the holder-contact link with the checkbox at start-up, before any box listener
        // exists. A checked box means the insured person is also the holder, so no holder contact
        // is needed.
        if (box.isChecked()) {
            applicant_usual.setVisibility(View.INVISIBLE);
        } else {
            applicant_usual.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Routes all four clickable views to onClick, which dispatches on the view id.
     */
    private void setListener() {
        sure.setOnClickListener(this);
        mBack.setOnClickListener(this);
        recognizee_usual.setOnClickListener(this);
        applicant_usual.setOnClickListener(this);
    }


    /**
     * Binds every view field from activity_editinfo. The minor-holder views (applicant_young*) and
     * the adult views (applicant_*) are separate sets of inputs, and freebuyLogin reads only the
     * set that is visible.
     */
    private void initView() {
        recognizee_name = (EditText) findViewById(R.id.editinfo_recognizee_name);
        recognizee_ID = (EditText) findViewById(R.id.editinfo_recognizee_ID_txt);
        applicant_name = (EditText) findViewById(R.id.editinfo_adult_name_txt);
        applicant_ID = (EditText) findViewById(R.id.editinfo_adult_ID_txt);
        applicant_phone = (EditText) findViewById(R.id.editinfo_adult_phone_txt);
        box = (CheckBox) findViewById(R.id.editinfo_box);
        recognizee_usual = (TextView) findViewById(R.id.editinfo_recognizee_usual);
        applicant_usual = (TextView) findViewById(R.id.editinfo_applicant_usual);
        mBack = (ImageView) findViewById(R.id.editinfo_title_left);
        applicant_name_ll = (LinearLayout) findViewById(R.id.editinfo_adult_name);
        applicant_ID_ll = (LinearLayout) findViewById(R.id.editinfo_adult_ID);
        applicant_issame = (LinearLayout) findViewById(R.id.editinfo_adult_issame);

        applicant_young = (LinearLayout) findViewById(R.id.editinfo_young);
        applicant_adult = (LinearLayout) findViewById(R.id.editinfo_adult);
        applicant_young_name = (EditText) findViewById(R.id.editinfo_young_name_txt);
        applicant_young_ID = (EditText) findViewById(R.id.editinfo_young_ID_txt);
        applicant_young_phone = (EditText) findViewById(R.id.editinfo_young_phone_txt);
        sure = (Button) findViewById(R.id.editinfo_sure);
    }


    /**
     * Dispatches on the clicked view id: the back arrow returns to the main screen, the two links
     * open frequent-contact pickers for the insured person or the holder, and the submit button
     * places the order.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.editinfo_title_left:
            // Returns to MainActivity with a type extra naming the free tab, then finishes so this
            // form is not left on the back stack. onBackPressed does the same.
            Intent intent = new Intent(EditInfoActivity.this, MainActivity.class);
            intent.putExtra("type", R.id.main_free);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
            break;
        case R.id.editinfo_recognizee_usual:
            showRecognizeeusual();
            break;
        case R.id.editinfo_applicant_usual:
            showApplicantusual();
            break;
        case R.id.editinfo_sure:
            // With no stored sid the user cannot order, so the login screen replaces this one.
            if (TextUtils.isEmpty(sid)) {
                Intent intent1 = new Intent(this,LoginActivity.class);
                startActivity(intent1);
                finish();
            } else {
                // Debounces the submit button. A second tap inside ClickUtils' window shows a
                // toast and breaks out without sending another order.
                if (ClickUtils.isFastDoubleClick()) {
                    T.showShort(this, "点击过于频繁，请稍候再进行操作");
                    break;
                }
                freeBuy();
            }
            break;

        default:
            break;
        }

    }

    /**
     * Picking an insured contact always starts with a login check; isLogin leads to showContent,
     * whose result comes back as request code 0.
     */
    private void showRecognizeeusual() {
        isLogin();
    }

    /**
     * Checks that the session is valid before loading frequent contacts for the insured person. If
     * it is valid, showContent runs. If it is not, the stored login type decides: type 1 clears
     * the saved login and opens LoginActivity with type 4; type 0 logs in again with the saved
     * phone number and password through login, which then calls showContent. A missing type (-1)
     * does nothing.
     */
    private void isLogin() {
        String url = "http://m.shop.example/api2/account/islogin?sid=" + sid;
        HttpUtils utils = new HttpUtils();
        // Setting cache expiry to zero keeps the library from answering this GET from its response
        // cache, so the login state is always fetched fresh.
        utils.configCurrentHttpCacheExpiry(0);
        utils.configDefaultHttpCacheExpiry(0);
        RequestParams params = new RequestParams();
        // The SERVERID value saved by earlier responses is sent back as a cookie header. An empty
        // stored value still sends "SERVERID=".
        String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID="+cookie);
        utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
            
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                
                String result = responseInfo.result;
                Header[] headers = responseInfo.getAllHeaders();
                // Any response header whose value mentions SERVERID replaces the stored cookie.
                // substring(9) drops the first nine characters, the length of "SERVERID=". For
                // example, "SERVERID=abc" stores "abc".
                if(headers != null && headers.length>0){
                    for(int i=0;i<headers.length;i++){
                        if(headers[i].getValue().contains("SERVERID")){
                        String s = headers[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    // Only code 0 is acted on. Any other code, or unparseable JSON, leaves the
                    // screen as it is without a message.
                    if (obj.optInt("code") == 0) {
                        JSONObject o = obj.optJSONObject("data");
                        int is_login = o.optInt("is_login");
                        if (is_login == 1) {
                            showContent();
                        } else if (is_login == 0) {
                            // The "times" entry in the logintype preferences tells how the user
                            // logged in. Only 1 and 0 are handled, and the stored password is
                            // reused only for type 0.
                            int type = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
                            if (type == 1) {
                                // Clearing the main preferences removes sid, phone and password,
                                // so the login screen starts from an empty session.
                                getSharedPreferences("mellavo", MODE_PRIVATE).edit().clear().commit();
                                Intent intent = new Intent(EditInfoActivity.this, LoginActivity.class);
                                intent.putExtra("type", 4);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            } else if (type == 0) {
                                // Silent re-login with the credentials login saved last time.
                                // Empty defaults are sent as-is if nothing was stored.
                                SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
                                String name = sp.getString("phonenum", "");
                                String pwd = sp.getString("pwd", "");
                                login(name, pwd);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
            
            @Override
            public void onFailure(HttpException exception, String message) {
                // Transport failures only show a network-error toast; nothing is retried.
                T.showShort(EditInfoActivity.this, "网络连接错误");
            }
        });
        
    }

    /**
     * Same login check as isLogin but for picking the holder: success leads to showContent1
     * (request code 1) and re-login goes through login1. Unlike isLogin, the HTTP cache expiry is
     * left at its default.
     */
    private void isLogin1() {
        String url = "http://m.shop.example/api2/account/islogin?sid=" + sid;
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams();
        String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID="+cookie);
        utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
            
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                
                String result = responseInfo.result;
                Header[] headers = responseInfo.getAllHeaders();
                if(headers != null && headers.length>0){
                    for(int i=0;i<headers.length;i++){
                        if(headers[i].getValue().contains("SERVERID")){
                        String s = headers[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optInt("code") == 0) {
                        JSONObject o = obj.optJSONObject("data");
                        int is_login = o.optInt("is_login");
                        if (is_login == 1) {
                            showContent1();
                        } else if (is_login == 0) {
                            int type = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
                            if (type == 1) {
                                getSharedPreferences("mellavo", MODE_PRIVATE).edit().clear().commit();
                                Intent intent = new Intent(EditInfoActivity.this, LoginActivity.class);
                                intent.putExtra("type", 4);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            } else if (type == 0) {
                                SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
                                String name = sp.getString("phonenum", "");
                                String pwd = sp.getString("pwd", "");
                                login1(name, pwd);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
            
            @Override
            public void onFailure(HttpException exception, String message) {
                T.showShort(EditInfoActivity.this, "网络连接错误");
            }
        });
        
    
    }

    /**
     * Posts the saved phone number and password to the auth endpoint. On code 0 it stores the new
     * session and profile in preferences, updates the sid field, then loads the insured contact
     * list through showContent.
     */
    private void login(String name, String pwd) {
        HttpUtils utils = new HttpUtils();
        String url = "https://m.shop.example/api2/account/auth";
        RequestParams params = new RequestParams();
        String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID="+cookie);
        params.addBodyParameter("name", name);
        params.addBodyParameter("password", pwd);
        // The current millisecond time is sent and also signed, so each request carries its own
        // timestamp.
        long time = System.currentTimeMillis();
        params.addBodyParameter("timestamp", String.valueOf(time));
        // The signature is the MD5 of name#password#timestamp#salt, in exactly this order. The
        // server-side check depends on that order and on the "#" separators.
        String str = name + "#" + pwd + "#" + String.valueOf(time) + "#" + "YOUR_SIGN_SALT";
        String sign = MD5Util.MD5(str);
        params.addBodyParameter("sign", sign);
        utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Session cookies are taken from the response header values. substring(16) drops
                // "laravel_session=" and substring(10) drops "PHPSESSID=", after trimming
                // whitespace.
                String laravel_session = null;
                String PHPSESSID = null;
                String result = responseInfo.result;
                Header[] headers = responseInfo.getAllHeaders();
                Header[] header1 = responseInfo.getHeaders("Set-Cookie");
                if (headers != null && headers.length > 0) {
                    for (int i = 0; i < headers.length; i++) {
                        if (headers[i].getValue().contains("laravel_session")) {
                            laravel_session = headers[i].getValue().trim().substring(16);
                        }
                        if (headers[i].getValue().contains("PHPSESSID")) {
                            PHPSESSID = headers[i].getValue().trim().substring(10);
                        }
                        if(headers[i].getValue().contains("SERVERID")){
                        String s = headers[i].getValue().trim().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                // Both session cookies are saved again with their name prefixes, ready to send as
                // whole cookie strings. They go to a separate appcookie preferences file.
                getSharedPreferences("appcookie", MODE_PRIVATE).edit().putString("laravel_session", "laravel_session="+laravel_session).putString("PHPSESSID", "PHPSESSID="+PHPSESSID).commit();
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.optInt("code") ;
                    if(code == 0){
                        JSONObject o = obj.optJSONObject("data");
                        // The sid field is updated before showContent runs, because showContent
                        // builds its URL from this field.
                        sid = o.optString("sid");
                        int uid = o.optInt("uid");
                        String headimgurl = o.optString("headimgurl");
                        String nickname = o.optString("nickname");
                        SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
                        Editor edit = sp.edit();
                        // The first commit empties the preferences file. The puts after it then
                        // write only the fresh session, uid, profile and credentials in the second
                        // commit.
                        edit.clear();
                        edit.commit();
                        edit.putString("sid", sid);
                        edit.putInt("uid", uid);
                        edit.putString("nickname", nickname);
                        edit.putString("headimgurl", headimgurl);
                        edit.putString("phonenum", name);
                        edit.putString("pwd", pwd);
                        edit.putString("wapsid", o.optString("wapsid"));
                        edit.commit();
                        // Continues the original action: loads the frequent contacts for the
                        // insured person.
                        showContent();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                T.showShort(EditInfoActivity.this, "网络连接错误");
            }
        });
    }
    /**
     * Same signed auth request as login, but it keeps only the SERVERID cookie, writes the profile
     * through inputData and then calls showContent1 so the result fills the holder form.
     */
    private void login1(String name, String pwd) {
        HttpUtils utils = new HttpUtils();
        String url = "https://m.shop.example/api2/account/auth";
        RequestParams params = new RequestParams();
        String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID="+cookie);
        params.addBodyParameter("name", name);
        params.addBodyParameter("password", pwd);
        long time = System.currentTimeMillis();
        params.addBodyParameter("timestamp", String.valueOf(time));
        String str = name + "#" + pwd + "#" + String.valueOf(time) + "#" + "YOUR_SIGN_SALT";
        String sign = MD5Util.MD5(str);
        params.addBodyParameter("sign", sign);
        utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Header[] headers = responseInfo.getAllHeaders();
                if(headers != null && headers.length>0){
                    for(int i=0;i<headers.length;i++){
                        if(headers[i].getValue().contains("SERVERID")){
                        String s = headers[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.optInt("code");
                    if(code == 0){
                        JSONObject o = obj.optJSONObject("data");
                        sid = o.optString("sid");
                        int uid = o.optInt("uid");
                        String headimgurl = o.optString("headimgurl");
                        String nickname = o.optString("nickname");
                        SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
                        Editor edit = sp.edit();
                        edit.clear();
                        edit.commit();
                        // inputData writes the same keys that login writes inline, after the clear
                        // above has emptied the file.
                        inputData(sid, uid, nickname, headimgurl, name, pwd,o.optString("wapsid"));
                        showContent1();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                T.showShort(EditInfoActivity.this, "网络连接错误");
            }
        });
    }
    /**
     * Writes sid, uid, nickname, avatar URL, phone, password and wapsid into the main preferences
     * in one commit. It does not clear the file, so any other keys stay unless the caller clears
     * first.
     */
    private void inputData(String sid, int uid, String nickname, String headimgurl, String name, String pwd,String wapsid) {
        SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString("sid", sid);
        edit.putInt("uid", uid);
        edit.putString("nickname", nickname);
        edit.putString("headimgurl", headimgurl);
        edit.putString("phonenum", name);
        edit.putString("pwd", pwd);
        edit.putString("wapsid", wapsid);
        edit.commit();
        
    }

    /**
     * Fetches the user's frequent contacts. If any exist, it opens FrequentuserDialogActivity with
     * the parsed bean for request code 0, whose result fills the insured name and ID. An empty
     * list shows a toast instead.
     */
    private void showContent() {
        String url = "http://m.shop.example/api2/personal/frequentuser?sid=" + sid;
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams();
        String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID="+cookie);
        utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
            
            @Override
            public void onFailure(HttpException exception, String message) {
                T.showShort(EditInfoActivity.this, "网络连接错误");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Header[] headers = responseInfo.getAllHeaders();
                if(headers != null & headers.length>0){
                    for(int i=0;i<headers.length;i++){
                        if(headers[i].getValue().contains("SERVERID")){
                        String s = headers[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.optInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        // The whole response is parsed again with Gson into FrequentuserBean; the
                        // JSONObject above is used only for the code check.
                        FrequentuserBean bean = gson.fromJson(result, FrequentuserBean.class);
                        if (bean != null) {
                            // getData() must return a list here; a size of zero means no saved
                            // contacts.
                            if (bean.getData().size() > 0) {
                                Intent intent = new Intent(EditInfoActivity.this, FrequentuserDialogActivity.class);
                                intent.putExtra("bean", bean);
                                // Request code 0 tells onActivityResult to fill the insured
                                // fields.
                                startActivityForResult(intent, 0);
                            } else {
                                T.showShort(EditInfoActivity.this, "没有常用联系人");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }
    /**
     * Same frequent-contact fetch as showContent, but it starts the picker with request code 1, so
     * the chosen contact fills the holder fields.
     */
    private void showContent1() {
        String url = "http://m.shop.example/api2/personal/frequentuser?sid=" + sid;
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams();
        String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID="+cookie);
        utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
            
            @Override
            public void onFailure(HttpException exception, String message) {
                T.showShort(EditInfoActivity.this, "网络连接错误");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Header[] headers = responseInfo.getAllHeaders();
                if(headers != null && headers.length>0){
                    for(int i=0;i<headers.length;i++){
                        if(headers[i].getValue().contains("SERVERID")){
                        String s = headers[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.optInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        FrequentuserBean bean = gson.fromJson(result, FrequentuserBean.class);
                        if (bean != null) {
                            if (bean.getData().size() > 0) {
                                Intent intent = new Intent(EditInfoActivity.this, FrequentuserDialogActivity.class);
                                intent.putExtra("bean", bean);
                                // Request code 1 sends the chosen contact to one of the two holder
                                // forms in onActivityResult.
                                startActivityForResult(intent,1);
                            } else {
                                T.showShort(EditInfoActivity.this, "没有常用联系人");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
        });
    }

    /**
     * Picking a holder contact always starts with isLogin1, which leads to showContent1.
     */
    private void showApplicantusual() {
        isLogin1();
    }
    /**
     * Submitting first checks the session. If it is valid, freebuyLogin validates and posts the
     * order. If it is not, login type 0 logs in again through the callback's own login method and
     * then calls freebuyLogin; type 1 clears the saved login and opens LoginActivity.
     */
    private void freeBuy(){
        // 需要判断是否登陆
        String url = "http://m.shop.example/api2/account/islogin?sid=" + sid;
        HttpUtils utils = new HttpUtils();
        // A 50-second connection and read timeout is configured for this login check.
        utils.configTimeout(50000);
        RequestParams params = new RequestParams();
        String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        params.addHeader("COOKIE", "SERVERID="+cookie);
        utils.send(HttpMethod.GET, url, params,new RequestCallBack<String>() {
            
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Header[] headers = responseInfo.getAllHeaders();
                if(headers != null && headers.length>0){
                    for(int i=0;i<headers.length;i++){
                        if(headers[i].getValue().contains("SERVERID")){
                        String s = headers[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optInt("code") == 0) {
                        JSONObject o = obj.optJSONObject("data");
                        int is_login = o.optInt("is_login");
                        if (is_login == 1) {
                            // The session is valid, so the form is validated and submitted
                            // straight away.
                            freebuyLogin();
                        } else if (is_login == 0) {
                            int type = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
                            if (type == 0) {
                                SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
                                String name = sp.getString("phonenum", "");
                                String pwd = sp.getString("pwd", "");
                                login(name, pwd);
                            } else if (type == 1) {
                                getSharedPreferences("mellavo", MODE_PRIVATE).edit().clear().commit();
                                Intent intent = new Intent(EditInfoActivity.this, LoginActivity.class);
                                intent.putExtra("type", 4);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            // A copy of the outer login that is local to this callback. Because it shadows the
            // activity's login, the call above lands here. It also stores the session cookies and
            // profile, but it continues with freebuyLogin instead of showContent.
            private void login(String name, String pwd) {
                HttpUtils utils = new HttpUtils();
                String url = "https://m.shop.example/api2/account/auth";
                RequestParams params = new RequestParams();
                String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
                params.addHeader("COOKIE", "SERVERID="+cookie);
                params.addBodyParameter("name", name);
                params.addBodyParameter("password", pwd);
                long time = System.currentTimeMillis();
                params.addBodyParameter("timestamp", String.valueOf(time));
                String str = name + "#" + pwd + "#" + String.valueOf(time) + "#" + "YOUR_SIGN_SALT";
                String sign = MD5Util.MD5(str);
                params.addBodyParameter("sign", sign);
                utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String laravel_session = null;
                        String PHPSESSID = null;
                        String result = responseInfo.result;
                        Header[] headers = responseInfo.getAllHeaders();
                        Header[] header1 = responseInfo.getHeaders("Set-Cookie");
                        if (headers != null && headers.length > 0) {
                            for (int i = 0; i < headers.length; i++) {
                                if (headers[i].getValue().contains("laravel_session")) {
                                    laravel_session = headers[i].getValue().trim().substring(16);
                                }
                                if (headers[i].getValue().contains("PHPSESSID")) {
                                    PHPSESSID = headers[i].getValue().trim().substring(10);
                                }
                                if(headers[i].getValue().contains("SERVERID")){
                                String s = headers[i].getValue().trim().substring(9);
                                    getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                                }
                            }
                        }
                        getSharedPreferences("appcookie", MODE_PRIVATE).edit().putString("laravel_session", "laravel_session="+laravel_session).putString("PHPSESSID", "PHPSESSID="+PHPSESSID).commit();
                        try {
                            JSONObject obj = new JSONObject(result);
                            int code = obj.optInt("code") ;
                            if(code == 0){
                                JSONObject o = obj.optJSONObject("data");
                                sid = o.optString("sid");
                                int uid = o.optInt("uid");
                                String headimgurl = o.optString("headimgurl");
                                String nickname = o.optString("nickname");
                                SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
                                Editor edit = sp.edit();
                                edit.clear();
                                edit.commit();
                                edit.putString("sid", sid);
                                edit.putInt("uid", uid);
                                edit.putString("nickname", nickname);
                                edit.putString("headimgurl", headimgurl);
                                edit.putString("phonenum", name);
                                edit.putString("pwd", pwd);
                                edit.putString("wapsid", o.optString("wapsid"));
                                edit.commit();
                                // After a successful silent login the order is submitted, so the
                                // user's one tap still completes the purchase.
                                freebuyLogin();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                    }

                    @Override
                    public void onFailure(HttpException exception, String message) {
                        T.showShort(EditInfoActivity.this, "网络连接错误");
                    }
                });
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                T.showShort(EditInfoActivity.this, "网络连接错误");
            }
        });
    }

    /**
     * Validates the visible holder form and posts the order. There are three cases: the
     * minor-holder form; the adult form with the box checked, where the insured person is also the
     * holder; and the adult form with a separate holder. Each rule in a case repeats every earlier
     * rule as passing, so only the first failing field shows a toast, and the POST runs only when
     * all fields pass.
     */
    private void freebuyLogin() {
        // isShown is true only when the minor-holder layout and all its parents are visible. The
        // text watcher sets that only when the insured person is under 18.
        if (applicant_young.isShown()) {
            // 被保人信息
            if (TextUtils.isEmpty(recognizee_name.getText().toString())) {
                T.showShort(EditInfoActivity.this, "被保人姓名不能为空");
            }
            // A one-character name is rejected. Submission needs at least two characters, but no
            // upper length is enforced here.
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() < 2) {
                T.showShort(EditInfoActivity.this, "被保人姓名必须介于2-50个字符之间");

            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && TextUtils.isEmpty(recognizee_ID.getText().toString())) {
                T.showShort(EditInfoActivity.this, "被保人身份证号不能为空");
            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                    && recognizee_ID.getText().toString().length() < 18) {
                T.showShort(EditInfoActivity.this, "被保人身份证号不合格");
            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                    && recognizee_ID.getText().toString().length() == 18
                    && TextUtils.isEmpty(applicant_young_name.getText().toString())) {
                T.showShort(EditInfoActivity.this, "投保人姓名不能为空");
            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                    && recognizee_ID.getText().toString().length() == 18
                    && !TextUtils.isEmpty(applicant_young_name.getText().toString())
                    && applicant_young_name.getText().toString().length() < 2) {
                T.showShort(EditInfoActivity.this, "投保人姓名必须介于2-50个字符之间");

            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                    && recognizee_ID.getText().toString().length() == 18
                    && !TextUtils.isEmpty(applicant_young_name.getText().toString())
                    && applicant_young_name.getText().toString().length() > 1
                    && TextUtils.isEmpty(applicant_young_ID.getText().toString())) {
                T.showShort(EditInfoActivity.this, "投保人身份证号不能为空");
            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                    && recognizee_ID.getText().toString().length() == 18
                    && !TextUtils.isEmpty(applicant_young_name.getText().toString())
                    && applicant_young_name.getText().toString().length() > 1 
                    && !TextUtils.isEmpty(applicant_young_ID.getText().toString())
                    && applicant_young_ID.getText().toString().length() < 18) {
                T.showShort(EditInfoActivity.this, "投保人身份证号不合格");
            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                    && recognizee_ID.getText().toString().length() == 18
                    && !TextUtils.isEmpty(applicant_young_name.getText().toString())
                    && applicant_young_name.getText().toString().length() > 1 
                    && !TextUtils.isEmpty(applicant_young_ID.getText().toString())
                    && applicant_young_ID.getText().toString().length() == 18
                    && TextUtils.isEmpty(applicant_young_phone.getText().toString())) {
                T.showShort(EditInfoActivity.this, "投保人手机号码不能为空");
            }
            if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                    && recognizee_ID.getText().toString().length() == 18
                    && !TextUtils.isEmpty(applicant_young_name.getText().toString())
                    && applicant_young_name.getText().toString().length() > 1 
                    && !TextUtils.isEmpty(applicant_young_ID.getText().toString())
                    && applicant_young_ID.getText().toString().length() == 18 
                    && !TextUtils.isEmpty(applicant_young_phone.getText().toString())
                    && applicant_young_phone.getText().toString().length() < 11) {
                T.showShort(EditInfoActivity.this, "投保人手机号码不合格");
            }
            // Submits only with an insured name and a holder name of at least two characters each,
            // two IDs of exactly 18 characters, and a phone of exactly 11. For example, a 12-digit
            // phone shows no toast and sends nothing.
            if (!TextUtils.isEmpty(applicant_young_name.getText().toString())
                    && !TextUtils.isEmpty(applicant_young_ID.getText().toString()) 
                    && !TextUtils.isEmpty(applicant_young_phone.getText().toString())
                    && !TextUtils.isEmpty(recognizee_name.getText().toString())
                    && recognizee_name.getText().toString().length() > 1 
                    && applicant_young_name.getText().toString().length() > 1
                    && !TextUtils.isEmpty(recognizee_ID.getText().toString()) 
                    && applicant_young_ID.getText().toString().length() == 18 
                    && recognizee_ID.getText().toString().length() == 18
                    && applicant_young_phone.getText().toString().length() == 11) {
                // This dialog is indeterminate and can be cancelled by the user. The adult
                // branches use the three-argument form instead.
                dialog = ProgressDialog.show(EditInfoActivity.this, null, "请稍候",true,true);
                // The sid is re-read from preferences here, so a sid stored by a login that just
                // finished is used in the order and its signature.
                sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
                String url = "http://m.shop.example/api2/product/freebuy";
                HttpUtils utils = new HttpUtils();
                // Only the socket read timeout is set, to 50 seconds.
                utils.configSoTimeout(50000);
                RequestParams params = new RequestParams();
                String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
                params.addHeader("COOKIE", "SERVERID="+cookie);
                recognizee_ID_str = recognizee_ID.getText().toString();
                recognizee_name_str = recognizee_name.getText().toString();
                applicant_young_name_str = applicant_young_name.getText().toString();
                applicant_young_ID_str = applicant_young_ID.getText().toString();
                applicant_young_phone_str = applicant_young_phone.getText().toString();
                // The minor-holder fields are sent as the holder and mobile, and the insured
                // fields as the insured person.
                params.addBodyParameter("holder_name", applicant_young_name_str);
                params.addBodyParameter("holder_id_number", applicant_young_ID_str);
                params.addBodyParameter("mobile", applicant_young_phone_str);
                params.addBodyParameter("insured_name", recognizee_name_str);
                params.addBodyParameter("insured_id_number", recognizee_ID_str);
                params.addBodyParameter("product_id", String.valueOf(product_id));
                long time = System.currentTimeMillis();
                params.addBodyParameter("timestamp", String.valueOf(time));
                params.addBodyParameter("sid", sid);
                // Signature order is
                // holderID#holderName#insuredID#insuredName#mobile#product_id#sid#timestamp#salt,
                // hashed with MD5. The three submit branches build the same pattern, so any change
                // to fields or order must match the server.
                String str = applicant_young_ID_str + "#" + applicant_young_name_str + "#" + recognizee_ID_str + "#" + recognizee_name_str + "#" + applicant_young_phone_str + "#" + String.valueOf(product_id) + "#"
                        + sid + "#" + String.valueOf(time) + "#"
                        + "YOUR_SIGN_SALT";
                String sign = MD5Util.MD5(str);
                params.addBodyParameter("sign", sign);
                utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The dialog is dismissed first in both callbacks, so it never outlives
                        // the request.
                        dialog.dismiss();
                        String result = responseInfo.result;
                        Header[] headers = responseInfo.getAllHeaders();
                        if(headers != null && headers.length>0){
                            for(int i=0;i<headers.length;i++){
                                if(headers[i].getValue().contains("SERVERID")){
                                String s = headers[i].getValue().substring(9);
                                    getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                                }
                            }
                        }
                        try {
                            JSONObject obj = new JSONObject(result);
                            // The server's message is shown only when the code is not 0.
                            String msg = obj.optString("message");
                            SharedPreferences sp = getSharedPreferences("id", MODE_PRIVATE);
                            Editor edit = sp.edit();
                            int code = obj.optInt("code") ;
                            if(code == 0){
                                Intent intent = new Intent(EditInfoActivity.this,
                                        SuccessActivity.class);
                                // On code 0 the data field is read as an int and passed as a
                                // string id to SuccessActivity. This screen finishes so going back
                                // does not return to a filled form.
                                intent.putExtra("id",String.valueOf(obj.optInt("data")));
                                startActivity(intent);
                                finish();
                                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            }else{
                                T.showShort(EditInfoActivity.this, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    
                    @Override
                    public void onFailure(HttpException exception, String message) {
                        dialog.dismiss();
                        T.showShort(EditInfoActivity.this, "网络连接错误");
                    }
                });
            }
        } else {
            // The adult phone field is read for both adult cases, because the holder's phone is
            // asked for whether or not the holder is the insured person.
            applicant_phone_str = applicant_phone.getText()
                    .toString();
            // A checked box means the insured person is also the holder. Only the insured name and
            // ID plus the phone are validated and sent.
            if (box.isChecked()) {
                // 被保人信息
                if (TextUtils.isEmpty(recognizee_name.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "被保人姓名不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() < 2) {
                    T.showShort(EditInfoActivity.this, "被保人姓名必须介于2-50个字符之间");

                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && TextUtils.isEmpty(recognizee_ID.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "被保人身份证不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() < 18) {
                    T.showShort(EditInfoActivity.this, "被保人身份证号码不合格");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && TextUtils.isEmpty(applicant_phone.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "投保人电话号码不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && !TextUtils.isEmpty(applicant_phone.getText().toString())
                        && applicant_phone.getText().toString().length() < 11) {
                    T.showShort(EditInfoActivity.this, "投保人电话号码不合格");
                }
                // Submits when the insured name has at least two characters, the insured ID has
                // exactly 18 and the phone has exactly 11.
                if (!TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && !TextUtils.isEmpty(recognizee_name.getText().toString())
                        && !TextUtils.isEmpty(applicant_phone.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && applicant_phone.getText().toString().length() == 11
                        && recognizee_name.getText().toString().length() > 1) {

                    String url = "http://m.shop.example/api2/product/freebuy";
                    HttpUtils utils = new HttpUtils();
                    utils.configSoTimeout(50000);
                    RequestParams params = new RequestParams();
                    String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
                    params.addHeader("COOKIE", "SERVERID="+cookie);
                    // The dialog is shown before the body is filled, so it appears while the
                    // signature is built and the request is sent.
                    dialog = ProgressDialog.show(EditInfoActivity.this, null, "请稍候");
                    recognizee_name_str = recognizee_name.getText().toString();
                    params.addBodyParameter("holder_name", recognizee_name_str);
                    params.addBodyParameter("insured_name", recognizee_name_str);
                    // The insured ID comes from recognizee_ID_str, cached by the text watcher or
                    // the insured picker, not re-read from the field. The insured person's name
                    // and ID fill both the holder and the insured slots.
                    params.addBodyParameter("holder_id_number", recognizee_ID_str);
                    params.addBodyParameter("insured_id_number", recognizee_ID_str);
                    params.addBodyParameter("mobile", applicant_phone_str);
                    params.addBodyParameter("product_id",
                            String.valueOf(product_id));
                    long time = System.currentTimeMillis();
                    params.addBodyParameter("timestamp", String.valueOf(time));
                    // The signature places the insured ID and name twice, once as holder and once
                    // as insured, matching the body fields above. The sid field is used here as
                    // stored, not re-read.
                    String str = recognizee_ID_str + "#" + recognizee_name_str + "#" + recognizee_ID_str + "#" + recognizee_name_str + "#" + applicant_phone_str + "#" + String.valueOf(product_id) + "#"
                            + sid + "#" + String.valueOf(time) + "#"
                            + "YOUR_SIGN_SALT";
                    String sign = MD5Util.MD5(str);
                    params.addBodyParameter("sign", sign);
                    // The sid is added after the signature is computed; the field order in the
                    // body does not affect the hash.
                    params.addBodyParameter("sid", sid);
                    utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            dialog.dismiss();
                            String result = responseInfo.result;
                            Header[] headers = responseInfo.getAllHeaders();
                            if(headers != null && headers.length>0){
                                for(int i=0;i<headers.length;i++){
                                    if(headers[i].getValue().contains("SERVERID")){
                                    String s = headers[i].getValue().substring(9);
                                        getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                                    }
                                }
                            }
                            try {
                                JSONObject obj = new JSONObject(result);
                                String msg = obj.optString("message");
                                int code = obj.optInt("code") ;
                                if(code == 0){
                                        Intent intent = new Intent(EditInfoActivity.this,SuccessActivity.class);
                                        intent.putExtra("id",
                                                String.valueOf(obj.optInt("data")));
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }else{
                                    T.showShort(EditInfoActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(HttpException exception, String message) {
                            dialog.dismiss();
                            T.showShort(EditInfoActivity.this, "网络连接错误");
                        }
                    });
                }
            } else {
                // Separate holder: the adult holder's name and ID are read here and validated
                // after the insured fields.
                applicant_name_str = applicant_name.getText()
                        .toString();
                applicant_ID_str = applicant_ID.getText().toString();
                // 被保人信息
                if (TextUtils.isEmpty(recognizee_name.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "被保人姓名不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() < 2) {
                    T.showShort(EditInfoActivity.this, "被保人姓名必须介于2-50个字符之间");

                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && TextUtils.isEmpty(recognizee_ID.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "被保人身份证不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() < 18) {
                    T.showShort(EditInfoActivity.this, "被保人身份证号码不合格");

                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && TextUtils.isEmpty(applicant_name.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "投保人姓名不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && !TextUtils.isEmpty(applicant_name.getText().toString())
                        && applicant_name.getText().toString().length() < 2) {
                    T.showShort(EditInfoActivity.this, "投保人姓名必须介于2-50个字符之间");

                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && !TextUtils.isEmpty(applicant_name.getText().toString())
                        && applicant_name.getText().toString().length() > 1
                        && TextUtils.isEmpty(applicant_ID.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "投保人身份证号不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && !TextUtils.isEmpty(applicant_name.getText().toString())
                        && applicant_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(applicant_ID.getText().toString())
                        && applicant_ID.getText().toString().length() < 18) {
                    T.showShort(EditInfoActivity.this, "投保人身份证号不合格");

                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && !TextUtils.isEmpty(applicant_name.getText().toString())
                        && applicant_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(applicant_ID.getText().toString())
                        && applicant_ID.getText().toString().length() == 18
                        && TextUtils.isEmpty(applicant_phone.getText().toString())) {
                    T.showShort(EditInfoActivity.this, "投保人手机号码不能为空");
                }
                if (!TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && !TextUtils.isEmpty(applicant_name.getText().toString())
                        && applicant_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(applicant_ID.getText().toString())
                        && applicant_ID.getText().toString().length() == 18
                        && !TextUtils.isEmpty(applicant_phone.getText().toString())
                        && applicant_phone.getText().toString().length() < 11) {
                    T.showShort(EditInfoActivity.this, "投保人手机号码不合格");
                }
                // Submits only with two names of at least two characters, two IDs of exactly 18
                // characters and a phone of exactly 11. Any other combination has already shown at
                // most one toast above.
                if (!TextUtils.isEmpty(recognizee_ID.getText().toString())
                        && !TextUtils.isEmpty(recognizee_name.getText().toString())
                        && recognizee_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(applicant_name.getText().toString())
                        && applicant_name.getText().toString().length() > 1
                        && !TextUtils.isEmpty(applicant_ID.getText().toString())
                        && !TextUtils.isEmpty(applicant_phone.getText().toString())
                        && recognizee_ID.getText().toString().length() == 18
                        && applicant_phone.getText().length() == 11
                        && applicant_ID.getText().toString().length() == 18) {
                    
                    HttpUtils utils = new HttpUtils();
                    utils.configSoTimeout(50000);
                    RequestParams params = new RequestParams();
                    String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
                    params.addHeader("COOKIE", "SERVERID="+cookie);
                    dialog = ProgressDialog.show(EditInfoActivity.this, null, "请稍候");
                    recognizee_name_str = recognizee_name.getText().toString();
                    // The holder strings were captured at the start of this branch, and the
                    // insured ID comes from the cached recognizee_ID_str.
                    params.addBodyParameter("holder_name", applicant_name_str);
                    params.addBodyParameter("holder_id_number", applicant_ID_str);
                    params.addBodyParameter("sid", sid);
                    params.addBodyParameter("mobile", applicant_phone_str);
                    params.addBodyParameter("insured_name", recognizee_name_str);
                    params.addBodyParameter("insured_id_number", recognizee_ID_str);
                    params.addBodyParameter("product_id", String.valueOf(product_id));
                    long time = System.currentTimeMillis();
                    params.addBodyParameter("timestamp", String.valueOf(time));
                    // The same
                    // holderID#holderName#insuredID#insuredName#mobile#product_id#sid#timestamp#salt
                    // order as the other branches, here with the separate adult holder's values.
                    String str = applicant_ID_str + "#" + applicant_name_str + "#" + recognizee_ID_str + "#" + recognizee_name_str + "#" + applicant_phone_str + "#" + String.valueOf(product_id) + "#"
                            + sid + "#" + String.valueOf(time) + "#"
                            + "YOUR_SIGN_SALT";
                    String sign = MD5Util.MD5(str);
                    params.addBodyParameter("sign", sign);
                
                    // Posts to the same freebuy endpoint as the other two branches, with the URL
                    // written inline.
                    utils.send(HttpMethod.POST, "http://m.shop.example/api2/product/freebuy", params, new RequestCallBack<String>() {
                        
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            dialog.dismiss();
                            String result = responseInfo.result;
                            Header[] headers = responseInfo.getAllHeaders();
                            if(headers != null && headers.length>0){
                                for(int i=0;i<headers.length;i++){
                                    if(headers[i].getValue().contains("SERVERID")){
                                    String s = headers[i].getValue().substring(9);
                                        getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                                    }
                                }
                            }
                            try {
                                JSONObject obj = new JSONObject(result);
                                String msg = obj.optString("message");
                                int code = obj.optInt("code") ;
                                if(code == 0){
                                        Intent intent = new Intent(EditInfoActivity.this,
                                                SuccessActivity.class);
                                        intent.putExtra("id",
                                                String.valueOf(obj.optInt("data")));
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                                }else{
                                    T.showShort(EditInfoActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            
                        }
                        
                        @Override
                        public void onFailure(HttpException exception, String message) {
                            dialog.dismiss();
                            T.showShort(EditInfoActivity.this, "网络连接错误");
                        }
                    });
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // The system back key behaves like the back arrow. It reopens MainActivity on the free tab
        // and finishes, instead of simply popping this screen.
        Intent intent = new Intent(EditInfoActivity.this, MainActivity.class);
        intent.putExtra("type", R.id.main_free);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    };

    /**
     * Receives the contact picked in FrequentuserDialogActivity. Request code 0 fills the insured
     * fields and request code 1 fills a holder form. Only a result with data and result code 0 is
     * used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(data!=null){
            if(requestCode==0 && resultCode == 0){
                FrequentItem item = (FrequentItem) data.getSerializableExtra("item");
                // Setting the ID text also triggers the text watcher, so an 18-character ID picks
                // the holder form before the name is filled below. The cached strings are
                // refreshed from the fields right after.
                recognizee_ID.setText(item.getId_number());
                recognizee_ID_str = recognizee_ID.getText().toString();
                recognizee_name.setText(item.getName());
                recognizee_name_str = recognizee_name.getText().toString();
            }else if(requestCode==1 && resultCode == 0){
                // The holder contact is placed into whichever holder form matches the insured
                // person's age, using the cached insured ID.
                FrequentItem item = (FrequentItem) data.getSerializableExtra("item");
                // With no insured ID yet the adult form shows (year 0 counts as an adult).
                String birth = recognizee_ID_str == null ? "0" : recognizee_ID_str.subSequence(6, 10).toString();
                String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis()));
                // Only the birth-year difference decides here. A difference under 18 fills the
                // minor-holder fields; anything else fills the adult fields, with no month or day
                // comparison as in the text watcher.
                int current = Integer.valueOf(today.substring(0, 4));
                int bir = Integer.valueOf(birth);
                if(current-bir < 18){
                    // Each field is set first and its cached string is read back from the
                    // EditText, so both stay equal.
                    applicant_young_ID.setText(item.getId_number());
                    applicant_young_ID_str = applicant_young_ID.getText().toString();
                    applicant_young_name.setText(item.getName());
                    applicant_young_name_str = applicant_young_name.getText().toString();
                    applicant_young_phone.setText(item.getMobile());
                    applicant_young_phone_str = applicant_young_phone.getText().toString();
                }else{
                    // The adult holder's name, ID and phone are filled in, and their cached
                    // strings are updated.
                    applicant_ID.setText(item.getId_number());
                    applicant_ID_str = applicant_ID.getText().toString();
                    applicant_name.setText(item.getName());
                    applicant_name_str = applicant_name.getText().toString();
                    applicant_phone.setText(item.getMobile());
                    applicant_phone_str = applicant_phone.getText().toString();
                }
                
            }
        }
    }
}
