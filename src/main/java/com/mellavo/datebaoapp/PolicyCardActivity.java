/*
 * Shows one insurance policy as a card, fetched from the server using the "id" extra the activity
 * was started with, and lets the user save the card as a PNG or share it as an image. onCreate
 * binds the views first, then getData requests the policy detail with the stored sid and SERVERID
 * cookie, keeps the parsed result in dataBean and fills the text views. Save and share both take a
 * snapshot of the card view through its drawing cache. Save writes the PNG on a worker thread and
 * reports success back through MyHandler, while share opens a popup whose buttons pass the
 * snapshot to an Umeng ShareAction.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.FreeDetailBean;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyCardActivity extends BaseActivity implements View.OnClickListener {

    private ImageView back;
    private TextView title;
    private TextView policyCompany;
    private TextView policyName;
    private TextView policyDate;
    private TextView policyCount;
    private TextView policyPrice;
    private TextView recognizee;
    private TextView recognizeeID;
    private TextView recognizeeDate;
    private Button save;
    private Button share;
    private View view;
    /**
     * Policy id from the launching intent, used as the last path segment of the detail URL.
     */
    private String id;
    private FreeDetailBean bean;
    /**
     * Stays null until a response with code 0 has been parsed, and save() returns early while it
     * is null.
     */
    private FreeDetailBean.FreeDataBean dataBean;
    private TextView policyID;
    private ProgressDialog dialog;
    /**
     * Built in a field initializer, so it is created on the main thread and handles its messages
     * there; the save worker thread uses it to show the toast.
     */
    private MyHandler handler = new MyHandler(this);
    private Bitmap bitmap;
    private PopupWindow pop;
    private View popView;
    private ImageView qq;
    private ImageView weixin;
    private ImageView circle;
    private TextView cancel;
    /**
     * Snapshot of the card taken in share() and used by all three share buttons; it is recycled in
     * onDestroy.
     */
    private Bitmap shareBitmap;
    private LinearLayout ll;
    /**
     * Root layout of the screen, used as the anchor when the share popup is shown.
     */
    private View parent;
    private Bitmap sdBitmap;
    private TextView name;
    private SystemBarTintManager tintManager;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policycard);
        id = getIntent().getStringExtra("id");
        Log.e("long", id);
        // Views must be bound before the request starts, because the success callback writes
        // straight into them.
        initView();
        getData();
    }

    private void getData() {
        // The dialog is dismissed in both the failure and the success callback, so it stays up
        // until the request ends either way.
        dialog = ProgressDialog.show(this, null, "请稍候");
        String mSid = "";
        // Two preference files are read: the session id comes from "mellavo" and the SERVERID
        // cookie from "servercookie"; each falls back to an empty string when unset.
        SharedPreferences sp = getSharedPreferences("mellavo", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = getSharedPreferences("servercookie", Context.MODE_PRIVATE);
        mSid = sp.getString("sid", "");
        String path = "https://m.insurer.example/api2/personal/policydetail/"+id+"?sid="+mSid;
        HttpUtils utils = new HttpUtils();
        RequestParams params = new RequestParams();
        // Sends the SERVERID value saved from an earlier response, so the first request made
        // before any has been saved sends "SERVERID=" with nothing after it.
        params.addHeader("COOKIE","SERVERID="+sharedPreferences.getString("SERVERID",""));
        utils.send(HttpRequest.HttpMethod.GET, path, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                dialog.dismiss();
                T.showShort(PolicyCardActivity.this, "网络连接错误");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dialog.dismiss();
                String result = responseInfo.result;
                Log.e("long", result);
                Header[] allHeaders = responseInfo.getAllHeaders();
                if (allHeaders != null && allHeaders.length > 0) {
                    for (int i = 0; i < allHeaders.length; i++) {
                        // A header whose value contains SERVERID replaces the stored value, and
                        // substring(9) drops the length of "SERVERID=", so "SERVERID=abc" is
                        // stored as "abc"; if several headers match, the last one wins.
                        if (allHeaders[i].getValue().contains("SERVERID")) {
                            String serverid = allHeaders[i].getValue().substring(9);
                            SharedPreferences server = getSharedPreferences("servercookie", Context.MODE_PRIVATE);
                            server.edit().putString("SERVERID",serverid).commit();
                        }
                    }
                }

                try {

                    // Only code 0 fills the card; any other code leaves the views and dataBean as
                    // they were, and a body that is not a JSON object only prints the exception.
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        Gson gson = new Gson();
                        bean = gson.fromJson(result, FreeDetailBean.class);
                        dataBean = bean.getData();
                        policyID.setText(dataBean.getInsurance_policy_id());
                        policyCompany.setText(dataBean.getCompany());
                        policyCount.setText(dataBean.getBuy_amount());
                        policyName.setText(dataBean.getLocal_product_name());
                        // Validity is shown as the begin and end short dates joined by a dash.
                        policyDate.setText(dataBean.getBegin_date_short() + "-" + dataBean.getEnd_date_short());
                        policyPrice.setText(dataBean.getPay_price());
                        // The insured person's name, id number and birthday come from the nested
                        // insured object.
                        recognizee.setText(dataBean.getInsured().getName());
                        recognizeeID.setText(dataBean.getInsured().getId_number());
                        recognizeeDate.setText(dataBean.getInsured().getBirthday());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initView() {
        parent = findViewById(R.id.activity_policycard);
        ll = ((LinearLayout) findViewById(R.id.activity_policycard));
        title = ((TextView) findViewById(R.id.title_txt));
        title.setText("保单卡");
        back = ((ImageView) findViewById(R.id.title_left));
        view = findViewById(R.id.card);
        policyID = ((TextView) findViewById(R.id.card_policyID));
        policyCompany = ((TextView) findViewById(R.id.card_policy_company));
        policyName = ((TextView) findViewById(R.id.card_policyname));
        policyDate = ((TextView) findViewById(R.id.card_policydays));
        policyCount = ((TextView) findViewById(R.id.card_policycount));
        policyPrice = ((TextView) findViewById(R.id.card_policyprice));
        recognizee = ((TextView) findViewById(R.id.card_recognizee_name));
        recognizeeID = ((TextView) findViewById(R.id.card_recognizee_ID));
        recognizeeDate = (TextView) findViewById(R.id.card_recognizee_date);
        save = ((Button) findViewById(R.id.card_save));
        share = (Button)findViewById(R.id.card_share);
        save.setOnClickListener(this);
        share.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Routes the three listeners registered in initView: save, share and the back arrow, which
        // just closes the screen.
        switch (v.getId()) {
            case R.id.card_save:
                // The toast shows before save() checks dataBean, so it appears even when nothing
                // will be written.
                T.showShort(this,"请稍等....");
                save();
                break;
            case R.id.card_share:
                share();
                break;
            case R.id.title_left:
                finish();
                break;
        }
    }

    private void share() {
        // The snapshot is taken at tap time, so it shows whatever the card displays at that
        // moment.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        shareBitmap = view.getDrawingCache();
        // initPop builds a new PopupWindow and new listeners on each call, replacing the previous
        // pop.
        initPop();
        pop.setAnimationStyle(R.style.popWindow_animation);
        pop.showAtLocation(parent,Gravity.BOTTOM,0,0);
    }

    private void initPop() {
        popView = LayoutInflater.from(this).inflate(R.layout.popupwindow_card, null);
        pop = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus, a background drawable and outside touch together let a tap outside the popup
        // dismiss it.
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        qq = ((ImageView) popView.findViewById(R.id.pop_qq));
        weixin = (ImageView) popView.findViewById(R.id.pop_weixin);
        circle = (ImageView) popView.findViewById(R.id.pop_circle);
        cancel = (TextView) popView.findViewById(R.id.pop_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three share buttons differ only in the SHARE_MEDIA target; each wraps
                // shareBitmap in a UMImage and reports through listener.
                new ShareAction(PolicyCardActivity.this).setPlatform(SHARE_MEDIA.QQ).setCallback(listener).withMedia(new UMImage(PolicyCardActivity.this,shareBitmap)).share();
            }
        });
        weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(PolicyCardActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(listener).withMedia(new UMImage(PolicyCardActivity.this,shareBitmap)).share();
            }
        });
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareAction(PolicyCardActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(listener).withMedia(new UMImage(PolicyCardActivity.this,shareBitmap)).share();
            }
        });
    }

    /**
     * Only a successful share gets a toast; errors and cancellations do nothing.
     */
    UMShareListener listener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            T.showShort(PolicyCardActivity.this,"分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each activity result on to UMShareAPI, which uses it to complete share flows
        // started from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data);
    }

    private void save() {
        // Nothing can be saved until getData has succeeded, because the file name is built from
        // the order id.
        if (dataBean == null) return;
        // Each tap starts a new thread for taking the snapshot and writing the PNG, and the
        // outcome returns to the UI only through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                sdBitmap = view.getDrawingCache();
                // The file is named after the order id, so order 123 becomes "123.png" in the
                // external storage root, and saving the same policy again overwrites it.
                String name = dataBean.getOrder_id() + ".png";
                savePhotoToSDCard(name, sdBitmap);
            }
        }).start();
    }

    @SuppressLint("NewApi")
    private void savePhotoToSDCard(String photoName, Bitmap imageBitmap) {
        FileOutputStream fileOutputStream = null;
        boolean saved = false;
        // When external storage is not mounted, nothing is written and no broadcast or toast
        // follows.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File photoFile = null;
            File file = Environment.getExternalStorageDirectory();
            photoFile = new File(file.getAbsolutePath(), photoName);
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (imageBitmap != null) {
                    // PNG is lossless, so the quality of 100 has no effect; saved becomes true
                    // only when compress succeeds and the flush and close do not throw, while a
                    // null bitmap leaves it false.
                    if (imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        saved = true;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Closes the stream on the paths that skip the close above, such as a failed
                // compress or an exception while writing.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Also registers the file in the MediaStore images collection under the file name;
                // this and the scan broadcast run whatever the value of saved.
                MediaStore.Images.Media.insertImage(getContentResolver(), photoFile.getAbsolutePath(), photoName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoFile.getAbsolutePath())));
            // The message carries no data. Any message received by the handler shows the saved
            // toast, so it is sent only when the file was written.
            if (saved) {
                Message message = handler.obtainMessage();
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Static, holding only a weak reference, so a queued message does not keep a finished activity
     * reachable; once the activity has been collected the toast is skipped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<PolicyCardActivity> mActivity;

        private MyHandler(PolicyCardActivity activity) {
            mActivity = new WeakReference<PolicyCardActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mActivity != null && mActivity.get() != null) {
                T.showShort(mActivity.get(), "保存成功,图片已保存到您的sd卡下");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Each bitmap field is recycled and then set to null, so a field that is already null is
        // left alone.
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
            System.gc();
        }
        if (sdBitmap != null) {
            sdBitmap.recycle();
            sdBitmap = null;
            System.gc();
        }
    }
}
