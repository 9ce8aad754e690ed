/*
 * Shows a statistics screen where the user picks a product and a date range, then sees per-day
 * results fetched from a remote service. On creation it checks the login state through IsLogin
 * and, once logged in, fetches the product list into tuijianBeans. The product dialog lists those
 * entries plus a footer "全部" entry. The query button runs a second login check and then getData.
 * getData maps the chosen product name back to its id, requests the statistics and binds the
 * returned rows to the result list through MyAdapter. Each request sends the stored SERVERID
 * cookie and writes any SERVERID found in the response headers back to the "servercookie"
 * preferences, so the next request reuses it.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.TongjiResult;
import com.mellavo.datebaoapp.bean.TuijianResult;
import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity state is kept in fields because the network callbacks, the date pickers and the product
 * dialog all run later and read or write the same values.
 */
public class StatisticsActivity extends BaseActivity implements View.OnClickListener {
    private TextView title;
    private ImageView back;
    private SystemBarTintManager tintManager;
    private TextView startTime, endTime;
    private TextView product;
    private Button querry;
    /**
     * Today's date as parsed in init, used as the initial selection of both date pickers; mon is
     * 1-based (January is 1), which is why the pickers are given mon - 1.
     */
    private int year, mon, day;
    /**
     * 1-based month from the most recent picker selection; both picker callbacks overwrite it just
     * before formatting their text.
     */
    private int showMonth;
    /**
     * Stays null until getPolicy receives a response with code 0, so initPop and getData both
     * check for null before using it.
     */
    private List<TuijianResult.TuijianBean> tuijianBeans;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private PopupWindow pop;
    private View popView;
    private ListView popListview;
    private PopAdapter popAdapter;
    private ListView listView;   //显示结果
    private ListView listview;
    /**
     * Rows of the last successful query, replaced as a whole by every getData call with code 0.
     */
    private List<TongjiResult.TongjiBean> tongjiBeans;   //查询的统计信息
    /**
     * ll starts in whatever visibility the layout gives it and is made visible when the query
     * button is pressed.
     */
    private LinearLayout ll, parent;
    /**
     * Progress dialog opened at the start of each query; it is dismissed only when getData gets
     * code 0.
     */
    private ProgressDialog _dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login check starts before the layout is set; its callbacks arrive later and
        // getPolicy only fills tuijianBeans, so it touches no views.
        checkLoginForGetPolicy();
        setContentView(R.layout.activity_statistics);
        // init must follow setContentView because every findViewById call in it needs the inflated
        // layout.
        init();
    }

    private void getPolicy() {
        // The session id comes from the "mellavo" preferences and is an empty string when nothing
        // has been stored there.
        String url = "http://m.app-host.example/api2/recommend/statistics_product?sid=" + getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams();
        // Sends back the server-affinity cookie saved by an earlier response; before any is saved
        // the header is just "SERVERID=".
        params.addHeader("COOKIE", "SERVERID=" + getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
        // The request is asynchronous, so tuijianBeans is filled some time after onCreate returns
        // and may still be null when the product field is first tapped.
        utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                T.showShort(StatisticsActivity.this, "网络连接错误");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.e("long", result);
                Header[] headers = responseInfo.getAllHeaders();
                if (headers != null && headers.length > 0) {
                    for (int i = 0; i < headers.length; i++) {
                        // Any header whose value mentions SERVERID is treated as the cookie;
                        // substring(9) drops the nine characters of "SERVERID=", so a value
                        // "SERVERID=abc; Path=/" stores "abc; Path=/". This assumes the value
                        // starts with that prefix.
                        if (headers[i].getValue().contains("SERVERID")) {
                            String s = headers[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                try {
                    JSONObject obj = new JSONObject(result);
                    // optInt yields 0 when "code" is missing or not a number, so such a response
                    // takes the success branch.
                    int code = obj.optInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        // Gson parses the whole response a second time into the typed result; only
                        // its data list is kept.
                        TuijianResult tuijianResult = gson.fromJson(result, TuijianResult.class);
                        tuijianBeans = tuijianResult.getData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks up the views, wires every clickable view to this activity's onClick, and sets both
     * date fields to today.
     */
    private void init() {
        product = (TextView) findViewById(R.id.statistics_product_name);
        startTime = (TextView) findViewById(R.id.statistics_date_start);
        endTime = (TextView) findViewById(R.id.statistics_date_end);
        querry = (Button) findViewById(R.id.statistics_btn);
        ll = (LinearLayout) findViewById(R.id.statistics_ll);
        parent = (LinearLayout) findViewById(R.id.statistics_parent);
        listView = (ListView) findViewById(R.id.statistics_listview);
        title = (TextView) findViewById(R.id.title_txt);
        title.setText("统计");
        back = (ImageView) findViewById(R.id.title_left);
        querry.setOnClickListener(this);
        startTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
        product.setOnClickListener(this);
        back.setOnClickListener(this);
        System.currentTimeMillis();
        //获取现在的时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String str = format.format(new Date(System.currentTimeMillis()));
        String yearStr = str.substring(0, 4);
        year = Integer.valueOf(yearStr);
        String monStr = str.substring(5, 7);
        // Integer.valueOf drops a leading zero, so a month field "03" becomes 3 and the text shown
        // is unpadded.
        mon = Integer.valueOf(monStr);
        String dayStr = str.substring(8, 10);
        day = Integer.valueOf(dayStr);
        // The unpadded year-month-day form matches what the picker callbacks write, so getData
        // always sends both dates in the same shape.
        startTime.setText(year + "-" + mon + "-" + day);
        endTime.setText(year + "-" + mon + "-" + day);
    }

    /**
     * Makes sure a session exists before loading the product list. If IsLogin reports logged in,
     * getPolicy runs at once. Otherwise the "times" value in "logintype" chooses the re-login: 0
     * uses loginForCustom and 1 uses loginForWeiXin, each calling getPolicy afterwards. Any other
     * value, including the default -1 when nothing is stored, starts no login, so the list is
     * never loaded.
     */
    private void checkLoginForGetPolicy() {
        String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
        String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        IsLogin.getInstance().isLogin(StatisticsActivity.this, sid, serverid, new LoginCallback() {
            @Override
            public void unLogin() {
                int times = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
                if (times == 0) {
                    IsLogin.getInstance().loginForCustom(StatisticsActivity.this, new LoginForDo() {
                        @Override
                        public void doAfter() {
                            getPolicy();
                        }
                    });
                } else if (times == 1) {
                    IsLogin.getInstance().loginForWeiXin(StatisticsActivity.this, new LoginForDo() {
                        @Override
                        public void doAfter() {
                            getPolicy();
                        }
                    });
                }
            }

            @Override
            public void login() {
                getPolicy();
            }
        });
    }

    private void login(final String name, final String pwd) {
        HttpUtils utils = new HttpUtils();
        String url = "https://m.app-host.example/api2/account/auth";
        RequestParams params = new RequestParams();
        params.addBodyParameter("name", name);
        params.addBodyParameter("password", pwd);
        long time = System.currentTimeMillis();
        params.addBodyParameter("timestamp", String.valueOf(time));
        String sign = name + "#" + pwd + "#" + time + "#SIGN_SALT_PLACEHOLDER";
        sign = MD5Util.MD5(sign);
        params.addBodyParameter("sign", sign);
        params.addHeader("COOKIE", "SERVERID=" + getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
        utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                String laravel_session = null;
                String PHPSESSID = null;

                Header[] allHeaders = responseInfo.getAllHeaders();
                if (allHeaders != null && allHeaders.length > 0) {
                    for (int i = 0; i < allHeaders.length; i++) {
                        if (allHeaders[i].getValue().contains("laravel_session")) {
                            laravel_session = allHeaders[i].getValue().trim().substring(16);
                        }
                        if (allHeaders[i].getValue().contains("PHPSESSID")) {
                            PHPSESSID = allHeaders[i].getValue().trim().substring(10);
                        }
                        if (allHeaders[i].getValue().contains("SERVERID")) {
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", allHeaders[i].getValue().trim().substring(9)).commit();
                        }
                    }
                }
                //存储cookie
                getSharedPreferences("appcookie", MODE_PRIVATE).edit().putString("laravel_session", "laravel_session=" + laravel_session)
                        .putString("PHPSESSID", "PHPSESSID=" + PHPSESSID).commit();

                try {
                    JSONObject jb = new JSONObject(result);
                    int code = jb.optInt("code");
                    if (code == 0) {
                        JSONObject data = jb.optJSONObject("data");
                        String sid = data.optString("sid");
                        int uid = data.optInt("uid");
                        String headimgurl = data.optString("headimgurl");
                        String nickname = data.optString("nickname");

                        SharedPreferences mellavo = getSharedPreferences("mellavo", MODE_PRIVATE);
                        SharedPreferences.Editor edit1 = mellavo.edit();
                        edit1.clear();
                        edit1.commit();
                        inputData(sid, uid, nickname, headimgurl, name, pwd, data.optString("wapsid"));

                        getPolicy();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void inputData(String sid, int uid, String nickname, String headimgurl, String phonenum, String pwd, String wapsid) {
        SharedPreferences mellavo = getSharedPreferences("mellavo", MODE_PRIVATE);
        SharedPreferences.Editor edit = mellavo.edit();

        edit.putString("sid", sid);
        edit.putInt("uid", uid);
        edit.putString("nickname", nickname);
        edit.putString("headimgurl", headimgurl);
        edit.putString("phonenum", phonenum);
        edit.putString("pwd", pwd);
        edit.putString("wapsid", wapsid);

        edit.commit();
    }

    /**
     * Builds a fresh dialog and list each time the product field is tapped, so the list always
     * reflects the current tuijianBeans.
     */
    private void initPop() {
        popView = LayoutInflater.from(StatisticsActivity.this).inflate(R.layout.tuijian_pop, null);
        builder = new AlertDialog.Builder(StatisticsActivity.this);
        builder.setView(popView);
        dialog = builder.create();
        dialog.setTitle(null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        popListview = (ListView) popView.findViewById(R.id.tuijian_pop_listview);
        //“全部”条目
        TextView view = (TextView) LayoutInflater.from(StatisticsActivity.this).inflate(R.layout.statistics_pop_footer, null);
        // The footer is added before setAdapter is called, which older ListView versions require.
        popListview.addFooterView(view);
        // The footer has its own click listener, so choosing "全部" never goes through the item
        // listener below.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                product.setText("全部");
                dialog.dismiss();
            }
        });
        // With no product list loaded yet, no adapter is set and no product rows are shown.
        if (tuijianBeans != null) {
            popAdapter = new PopAdapter(tuijianBeans);
            popListview.setAdapter(popAdapter);
        }
        popListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Product rows come before the footer, so positions 0 to size-1 map directly onto
                // tuijianBeans. The chosen name is later matched back to an id in getData.
                product.setText(tuijianBeans.get(position).getLocal_product_name());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * getDatePicker, used to cap the selectable date, is only available from API 11, hence the
     * Honeycomb target.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.statistics_product_name: {
                initPop();
            }
            break;
            case R.id.statistics_date_start: {
                // Opens on today's date rather than on the date already shown in the field; the
                // picker's month is 0-based, so mon 3 is passed as 2.
                DatePickerDialog dialog = new DatePickerDialog(StatisticsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is 0-based, so a picked value of 2 is shown as month 3.
                        showMonth = monthOfYear + 1;
                        startTime.setText(year + "-" + showMonth + "-" + dayOfMonth);
                    }
                }, year, mon - 1, day);
                DatePicker datePicker = dialog.getDatePicker();
                // Limits the choice to dates up to now, so no future date can be picked.
                datePicker.setMaxDate(System.currentTimeMillis());
                dialog.show();
            }
            break;
            case R.id.statistics_date_end: {
                // Same setup as the start picker, but the result goes into the end field; neither
                // picker checks that the start date is before the end date.
                DatePickerDialog endDialog = new DatePickerDialog(StatisticsActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        showMonth = monthOfYear + 1;
                        endTime.setText(year + "-" + showMonth + "-" + dayOfMonth);
                    }
                }, year, mon - 1, day);
                DatePicker endDatePicker = endDialog.getDatePicker();
                endDatePicker.setMaxDate(System.currentTimeMillis());
                endDialog.show();
            }
            break;
            case R.id.statistics_btn: {
                // The result area is shown first, and the list is filled once getData gets a
                // response.
                ll.setVisibility(View.VISIBLE);
                // Every query goes through the login check, which ends in getData with whatever
                // product and dates the fields show at that moment.
                checkLoginForGetData();
            }
            break;
            case R.id.title_left: {
                // finish comes first, then overridePendingTransition sets the exit animation, the
                // same pair used by onBackPressed.
                finish();
                overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Same login flow as checkLoginForGetPolicy, but it ends in getData. If "times" is neither 0
     * nor 1, getData is never called and the progress dialog stays up until the user cancels it.
     */
    private void checkLoginForGetData() {
        // The last two arguments make the dialog indeterminate and cancelable, so the user can
        // close it with back.
        _dialog = ProgressDialog.show(StatisticsActivity.this, null, "请稍候", true, true);
        String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
        String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
        IsLogin.getInstance().isLogin(this, sid, serverid, new LoginCallback() {
            @Override
            public void unLogin() {
                int times = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
                if (times == 0) {
                    IsLogin.getInstance().loginForCustom(StatisticsActivity.this, new LoginForDo() {
                        @Override
                        public void doAfter() {
                            getData();
                        }
                    });
                } else if (times == 1) {
                    IsLogin.getInstance().loginForWeiXin(StatisticsActivity.this, new LoginForDo() {
                        @Override
                        public void doAfter() {
                            getData();
                        }
                    });
                }
            }

            @Override
            public void login() {
                getData();
            }
        });
    }

    private void loginForData(final String name, final String pwd) {
        HttpUtils utils = new HttpUtils();
        String url = "https://m.app-host.example/api2/account/auth";
        RequestParams params = new RequestParams();
        params.addBodyParameter("name", name);
        params.addBodyParameter("password", pwd);
        long time = System.currentTimeMillis();
        params.addBodyParameter("timestamp", String.valueOf(time));
        String sign = name + "#" + pwd + "#" + time + "#SIGN_SALT_PLACEHOLDER";
        sign = MD5Util.MD5(sign);
        params.addBodyParameter("sign", sign);
        params.addHeader("COOKIE", "SERVERID=" + getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
        utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;

                String laravel_session = null;
                String PHPSESSID = null;

                Header[] allHeaders = responseInfo.getAllHeaders();
                responseInfo.getHeaders("Set-Cookie");
                if (allHeaders != null && allHeaders.length > 0) {
                    for (int i = 0; i < allHeaders.length; i++) {
                        if (allHeaders[i].getValue().contains("laravel_session")) {
                            laravel_session = allHeaders[i].getValue().trim().substring(16);
                        }
                        if (allHeaders[i].getValue().contains("PHPSESSID")) {
                            PHPSESSID = allHeaders[i].getValue().trim().substring(10);
                        }
                        if (allHeaders[i].getValue().contains("SERVERID")) {
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", allHeaders[i].getValue().trim().substring(9)).commit();
                        }
                    }
                }
                //存储cookie
                getSharedPreferences("appcookie", MODE_PRIVATE).edit().putString("laravel_session", "laravel_session=" + laravel_session)
                        .putString("PHPSESSID", "PHPSESSID=" + PHPSESSID).commit();
                try {
                    JSONObject jb = new JSONObject(result);
                    int code = jb.optInt("code");
                    if (code == 0) {
                        JSONObject data = jb.optJSONObject("data");
                        String sid = data.optString("sid");
                        int uid = data.optInt("uid");
                        String headimgurl = data.optString("headimgurl");
                        String nickname = data.optString("nickname");

                        SharedPreferences mellavo = getSharedPreferences("mellavo", MODE_PRIVATE);
                        SharedPreferences.Editor edit1 = mellavo.edit();
                        edit1.clear();
                        edit1.commit();
                        inputData(sid, uid, nickname, headimgurl, name, pwd, data.optString("wapsid"));

                        getData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the current selection from the three text fields, builds the statistics search URL
     * and, on code 0, replaces the result list with the returned rows.
     */
    private void getData() {
        String name = product.getText().toString();
        String start = startTime.getText().toString();
        String end = endTime.getText().toString();
        // The default of -1 is what gets sent when the product text matches no loaded product, for
        // example when tuijianBeans is still null.
        int id = -1;
        if (tuijianBeans != null) {
            for (int i = 0; i < tuijianBeans.size(); i++) {
                // The loop does not stop at the first match, so if two products share a name, the
                // id of the last one wins.
                if (tuijianBeans.get(i).getLocal_product_name().equals(name)) {
                    id = tuijianBeans.get(i).getId();
                }
            }
        }
        String url = "";
        // "全部" always sends product_id=0, whatever id the loop found.
        if (name.equals("全部")) {
            // The dates go into the query string exactly as shown in the fields, unpadded and not
            // URL-encoded.
            url = "http://m.app-host.example/api2/recommend/statistics_search?sid=" + getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "")
                    + "&product_id=0" + "&begin_date=" + start + "&end_date=" + end;
        } else {
            url = "http://m.app-host.example/api2/recommend/statistics_search?sid=" + getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "")
                    + "&product_id=" + id + "&begin_date=" + start + "&end_date=" + end;
        }
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("COOKIE", "SERVERID=" + getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
        utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Header[] allHeaders = responseInfo.getAllHeaders();
                if (allHeaders != null && allHeaders.length > 0) {
                    for (int i = 0; i < allHeaders.length; i++) {
                        // Same SERVERID handling as in getPolicy: the first nine characters are
                        // dropped and the rest of the header value is stored.
                        if (allHeaders[i].getValue().contains("SERVERID")) {
                            String s = allHeaders[i].getValue().substring(9);
                            getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", s).commit();
                        }
                    }
                }
                Log.e("long", result);
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                    int code = obj.optInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        TongjiResult tongji = gson.fromJson(result, TongjiResult.class);
                        tongjiBeans = tongji.getData();
                        // A new adapter is set on each successful query, replacing the previous
                        // rows rather than appending to them.
                        MyAdapter adapter = new MyAdapter(tongjiBeans);
                        listView.setAdapter(adapter);
                        // The progress dialog is closed only on this path; a non-zero code or a
                        // parse error leaves it open.
                        _dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Only a toast is shown here; the progress dialog is not dismissed on failure.
                T.showShort(StatisticsActivity.this, "网络连接错误");
            }
        });
    }

    //返回时的动画效果
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public void onBackPressed() {
        // Back behaves like the title's back button; overridePendingTransition exists from API 5,
        // hence the Eclair target.
        finish();
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
    }

    /**
     * Shows product names in the selection dialog, holding the list it was given, so it reflects
     * tuijianBeans as it was when the dialog was built.
     */
    private class PopAdapter extends BaseAdapter {
        /**
         * One holder field serves every getView call; it is reassigned on each call before use, so
         * no row depends on its earlier value.
         */
        private ViewHolder holder;
        private List<TuijianResult.TuijianBean> beans;

        private PopAdapter(List<TuijianResult.TuijianBean> beans) {
            this.beans = beans;
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            return beans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows already carry their holder as a tag, so the row layout is inflated and
            // searched only for new rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(StatisticsActivity.this).inflate(R.layout.tuijian_pop_item, null);
                holder.txt = (TextView) convertView.findViewById(R.id.tuijian_pop_item_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txt.setText(beans.get(position).getLocal_product_name());

            return convertView;
        }

        private class ViewHolder {
            private TextView txt;
        }
    }

    /**
     * Binds statistics rows to the result list, one statistics_item row for each TongjiBean, using
     * the same inflate-once, reuse-by-tag pattern as PopAdapter.
     */
    private class MyAdapter extends BaseAdapter {
        private ViewHolder holder;
        private List<TongjiResult.TongjiBean> beans;

        private MyAdapter(List<TongjiResult.TongjiBean> beans) {
            this.beans = beans;
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            return beans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(StatisticsActivity.this).inflate(R.layout.statistics_item, null);
                holder.brokerage = (TextView) convertView.findViewById(R.id.statistics_item_brokerage);
                holder.date = (TextView) convertView.findViewById(R.id.statistics_item_date);
                holder.count_invalid = (TextView) convertView.findViewById(R.id.statistics_item_count_invalid);
                holder.count_valid = (TextView) convertView.findViewById(R.id.statistics_item_count_valid);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every field is set on each call because a recycled row still shows the values of the
            // item it held before.
            holder.date.setText(beans.get(position).getDate());
            holder.brokerage.setText(beans.get(position).getBrokerage());
            holder.count_valid.setText(beans.get(position).getCount_valid());
            // Appending "" turns the value into a String, so TextView uses its text overload; an
            // int argument would instead be read as a string resource id.
            holder.count_invalid.setText(beans.get(position).getCount_invalid() + "");

            return convertView;
        }

        /**
         * Caches the four text views of one row so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            private TextView date;
            private TextView brokerage;
            private TextView count_invalid;
            private TextView count_valid;
        }
    }
}
