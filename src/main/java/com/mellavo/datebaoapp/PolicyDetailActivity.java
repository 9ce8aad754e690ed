/*
 * Shows one insurance policy fetched from the server by the id passed in the Intent, and offers
 * actions on it. On startup it shows a progress dialog, binds the views, and issues a GET whose
 * JSON fills the labels, decides which sections are visible, and stores the document URLs the
 * download buttons use later. The buttons save the electronic policy, the terms or the claims form
 * under a folder in external storage. Two bottom dialogs post a signed request, one to email the
 * policy and one to cancel it with a reason. Every request sends the SERVERID cookie kept in
 * preferences and saves any new value from the response headers; the "from" extra decides where
 * back navigation returns.
 */
package com.mellavo.datebaoapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.FreeDetailBean;
import com.mellavo.datebaoapp.utils.FileUtils;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.T;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保单详情
 */
public class PolicyDetailActivity extends BaseActivity implements OnClickListener {

	/**
	 * Labels for the order, policy, holder and insured details; all are set only by a successful
	 * detail response.
	 */
	private TextView orderID, policyID, policystatus, policyname, buyday,
			policydate, observation, policycount, policyprice, applicant_name,
			applicant_sex, applicant_ID, applicant_date, applicant_mobile,
			recognizee_name, recognizee_sex, recognizee_ID, recognizee_date;
	/**
	 * Payment status labels inside ll_status, which is shown only when the response marks the
	 * policy as not free.
	 */
	private TextView statusPay,coupon,pay_price;

	private Button ele_policy, policy_terms, claims,tuibao;

	/**
	 * Document URLs copied from the detail response; they stay null until that response succeeds,
	 * so a download started earlier finds no URL.
	 */
	private String ele_policy_txt, claims_txt;
	private List<String> terms_txts;

	/**
	 * id and from come from the Intent extras; sid is the session value from preferences, and the
	 * email request signs with this copy.
	 */
	private String id, sid,from;
	/**
	 * Shared by the initial load and every download; each download replaces it with a new dialog,
	 * and the callbacks dismiss whichever one it holds when they run.
	 */
	private ProgressDialog dialog;
	private ImageView back;
	
	private LinearLayout email,ll_status;
	
	private Button send;
	private TextView cancel,ok;
	private EditText et;
	private AlertDialog.Builder builder;
	private AlertDialog adialog;
	/**
	 * Shared by both input dialogs, which each reassign it before showing the keyboard.
	 */
	private InputMethodManager imm;
	
	private AlertDialog.Builder builder_tuibao;
	private AlertDialog adialog_tuibao;
	private TextView cancel_tuibao,ok_tuibao;
	private TextView et_tuibao;
	
	private FileUtils utils;
	
	/**
	 * Parsed response sections, kept in fields after requestData fills the screen.
	 */
	private FreeDetailBean.FreeDataBean dataBean;
	private FreeDetailBean.FreeDataBean.Holder holder;
	private FreeDetailBean.FreeDataBean.Insured insured;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policydetail);
		
		// The back handling compares from with equals, so the starting Intent must carry a from
		// extra.
		this.id = getIntent().getStringExtra("id");
		this.from=getIntent().getStringExtra("from");
		SharedPreferences preferences = getSharedPreferences("mellavo", MODE_PRIVATE);
		sid = preferences.getString("sid", "");

		init();

	}

	/**
	 * Binds every view before requestData runs, because the asynchronous callback writes into
	 * these fields.
	 */
	private void init() {

		// Stays up until the detail request reports success or failure, and both callbacks dismiss
		// it.
		dialog = ProgressDialog.show(this, null, "请稍候");
		
		orderID = (TextView) findViewById(R.id.policydetail_orderID);
		policyID = (TextView) findViewById(R.id.policydetail_policyID);
		policystatus = (TextView) findViewById(R.id.policydetail_policystatus);
		policyname = (TextView) findViewById(R.id.policydetail_policyname);
		buyday = (TextView) findViewById(R.id.policydetail_policydate);
		policydate = (TextView) findViewById(R.id.policydetail_policydays);
		observation = (TextView) findViewById(R.id.policydetail_policyobservation);
		policycount = (TextView) findViewById(R.id.policydetail_policycount);
		policyprice = (TextView) findViewById(R.id.policydetail_policyprice);
		
		ele_policy=(Button) findViewById(R.id.policydetail_ele_policy);
		policy_terms=(Button) findViewById(R.id.policydetail_terms);
		claims=(Button) findViewById(R.id.policydetail_claims_application);
		send=(Button) findViewById(R.id.policydetail_send);
		

		applicant_name=(TextView) findViewById(R.id.policydetail_applicant_name);
		applicant_sex=(TextView) findViewById(R.id.policydetail_applicant_sex);
		applicant_ID=(TextView) findViewById(R.id.policydetail_applicant_ID);
		applicant_date=(TextView) findViewById(R.id.policydetail_applicant_date);
		applicant_mobile=(TextView) findViewById(R.id.policydetail_applicant_mobile);
		
		recognizee_name=(TextView) findViewById(R.id.policydetail_recognizee_name);
		recognizee_sex=(TextView) findViewById(R.id.policydetail_recognizee_sex);
		recognizee_ID=(TextView) findViewById(R.id.policydetail_recognizee_ID);
		recognizee_date=(TextView) findViewById(R.id.policydetail_recognizee_date);
		
		email=(LinearLayout) findViewById(R.id.policydetail_email);
		
		back=(ImageView) findViewById(R.id.policydetail_title_left);
		tuibao=(Button) findViewById(R.id.tuibao);
		
		statusPay=(TextView) findViewById(R.id.policydetail_pay_status_status);
		coupon=(TextView) findViewById(R.id.policydetail_pay_status_coupon);
		ll_status=(LinearLayout) findViewById(R.id.policydetail_pay_status);
		pay_price=(TextView) findViewById(R.id.policydetail_pay_pay_price);
		
		requestData();
		setListener();

	}

	/**
	 * Registers this activity as the handler for all six buttons; onClick dispatches on the view
	 * id.
	 */
	private void setListener() {
		ele_policy.setOnClickListener(this);
		policy_terms.setOnClickListener(this);
		claims.setOnClickListener(this);
		send.setOnClickListener(this);
		back.setOnClickListener(this);
		tuibao.setOnClickListener(this);
	}

	/**
	 * Builds the detail URL from the policy id and the stored sid, then sends the stored SERVERID
	 * cookie as a request header.
	 */
	private void requestData() {
		String geturl = "https://m.insurer.example/api2/personal/policydetail/" + id
				+ "?sid="
				+ getSharedPreferences("mellavo", MODE_PRIVATE).getString(
						"sid", "");

		HttpUtils http = new HttpUtils();

		RequestParams params2 = new RequestParams();
		params2.addHeader("COOKIE","SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		
		http.send(HttpMethod.GET, geturl, params2,
				new RequestCallBack<String>() {

					// Only dismisses the dialog and shows a toast; every label keeps its layout
					// text.
					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismiss();
						// 网络链接错误
						T.showShort(PolicyDetailActivity.this, "网络连接错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						//移除dialog
						dialog.dismiss();
						// Runs on the main thread through the library callback, so the views can
						// be updated directly.
						String result = info.result;

						Header[] all_headers = info.getAllHeaders();
						// substring(9) drops the nine characters of "SERVERID=", so a header value
						// of SERVERID=abc stores abc, which later requests prefix with "SERVERID="
						// again.
						for (int i = 0; i < all_headers.length; i++) {
							if (all_headers[i].getValue().contains("SERVERID")) {
								String set_cookie = all_headers[i].getValue().substring(9);
								getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", set_cookie).commit();
							}
						}
						
						// The code field is read first with optInt, so a missing field reads as 0;
						// only code 0 is parsed into the bean, and any other code leaves the
						// screen as laid out.
						try {
							JSONObject object2 = new JSONObject(result);
							int code = object2.optInt("code");
							if (code == 0) {
								Gson g = new Gson();
								FreeDetailBean bean = g.fromJson(result, FreeDetailBean.class);
								dataBean = bean.getData();
								
								//是否显示退保纽
								int canCancelPolicy=dataBean.getCan_cancelpolicy();
								// Values other than 0 or 1 leave the cancel button as the layout
								// defines it.
								if (canCancelPolicy==0) {
									tuibao.setVisibility(View.GONE);
								}else if (canCancelPolicy==1) {
									tuibao.setVisibility(View.VISIBLE);
								}
								
								//是否显示付款状态
								int is_free=Integer.valueOf(dataBean.getIs_free());
								// is_free arrives as text and is parsed with Integer.valueOf; 0
								// shows the payment block, 1 hides it.
								if (is_free==0) {
									ll_status.setVisibility(View.VISIBLE);
								}else if (is_free==1) {
									ll_status.setVisibility(View.GONE);
								}
								
								statusPay.setText(dataBean.getPaystatus_text());
								coupon.setText(dataBean.getCoupon());
								pay_price.setText(dataBean.getPay_price()+"元");
								
								orderID.setText(dataBean.getOrder_id());
								policyID.setText(dataBean.getInsurance_policy_id());
								policystatus.setText(dataBean.getStatus_text());
								policyname.setText(dataBean.getLocal_product_name());
								buyday.setText(dataBean.getCreated_at());
								// Shows the coverage period as the begin date and the end date
								// joined by the two Chinese connective characters.
								policydate.setText("从"+dataBean.getBegin_date()+"至"+dataBean.getEnd_date());
								observation.setText(dataBean.getObservation());
								policycount.setText(dataBean.getBuy_amount());
								policyprice.setText(dataBean.getFull_price());
								
								holder = dataBean.getHolder();
								applicant_name.setText(holder.getName());
								applicant_sex.setText(holder.getSex());
								// The ID label joins the ID type text and the number with no
								// separator.
								applicant_ID.setText(holder.getId_type_text()+holder.getId_number());
								applicant_date.setText(holder.getBirthday());
								applicant_mobile.setText(holder.getMobile_number());
								
								insured = dataBean.getInsured();
								recognizee_name.setText(insured.getName());
								recognizee_sex.setText(insured.getSex());
								recognizee_ID.setText(insured.getId_type_text()+insured.getId_number());
								recognizee_date.setText(insured.getBirthday());
								
								// These URLs are what the three download methods later read;
								// terms_txts may hold several URLs.
								ele_policy_txt=dataBean.getPolicy_url();
								terms_txts=dataBean.getTerms_url();
								claims_txt=dataBean.getLipei_url();
								
								//是否显示=索要电子保单
								int show_download=dataBean.getShow_download();
								// show_download 1 shows the email request section, 0 hides it, and
								// any other value keeps the layout default.
								if (show_download==1) {
									email.setVisibility(View.VISIBLE);
								}else if (show_download==0) {
									email.setVisibility(View.GONE);
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			
		});
		

	}

	/**
	 * Downloads every terms URL, creating a new timestamped folder and a numbered .docx file for
	 * each entry.
	 */
	private void downloadTerms() {
		dialog = ProgressDialog.show(this, null, "请稍候");
		// With no URLs the dialog is dismissed at once, because no callback would ever dismiss it.
		if (terms_txts == null || terms_txts.isEmpty()) dialog.dismiss();
		if (terms_txts!=null) {
			// All downloads run in parallel; the first callback to finish dismisses the shared
			// dialog while the others may still be running.
			for (int i = 0; i < terms_txts.size(); i++) {
				// 在SD卡上创建文件夹
				String path1 = Environment.getExternalStorageDirectory()
						.toString();
				File file1 = new File(path1, "示例保PDF");
				file1.mkdirs();

				// long2String's pattern contains slashes and a space, so mkdirs builds nested
				// folders for year, month, and day plus time under the terms prefix.
				File file2 = new File(file1, "示例保产品条款"
						+ long2String(System.currentTimeMillis()));
				file2.mkdirs();

				// Files are named by loop index, so three URLs give files numbered 0, 1 and 2.
				File file3 = new File(file2, "示例保产品条款" + i + ".docx");
				try {
					file3.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// 下载
				HttpUtils http = new HttpUtils();

				RequestParams params3 = new RequestParams();
				params3.addHeader("COOKIE", "SERVERID="
						+ getSharedPreferences("servercookie", MODE_PRIVATE)
								.getString("SERVERID", ""));

				// The loop variable is passed here, but the callbacks below have their own i,
				// which shadows the outer one.
				http.download(terms_txts.get(i), file3.getAbsolutePath(),
						params3, new RequestCallBack<File>() {
							@Override
							public void onSuccess(ResponseInfo<File> info) {
								// 移除dialog
								dialog.dismiss();

								Header[] all_headers = info.getAllHeaders();
								for (int i = 0; i < all_headers.length; i++) {
									if (all_headers[i].getValue().contains(
											"SERVERID")) {
										String set_cookie = all_headers[i]
												.getValue().substring(9);
										getSharedPreferences("servercookie",
												MODE_PRIVATE).edit()
												.putString("SERVERID",
														set_cookie).commit();
									}
								}

								// info.result is the saved File, so this compares its size in
								// bytes; below 2048 is reported as a failure and above 2048 as
								// success. A file of exactly 2048 bytes matches neither branch and
								// shows no message.
								if (info.result.length() < 2048) {
									T.showShort(PolicyDetailActivity.this,"下载失败");
								} else if (info.result.length() > 2048) {
									T.showShort(PolicyDetailActivity.this,"下载成功,已保存到您手机存储的示例保PDF文件夹下");
								}
							}

							@Override
							public void onFailure(HttpException error,
									String arg1) {
								// 移除dialog
								dialog.dismiss();
								// 网络链接错误
								T.showShort(PolicyDetailActivity.this,"网络连接错误");
							}
						});
			}
		}

	}

	// 电子保单点击事件
	private void downloadELE() {

		// Saves the electronic policy PDF into a new timestamped folder under the same storage
		// root as the other downloads.
		dialog = ProgressDialog.show(this, null, "请稍候");

		// 在SD卡上创建文件夹
		String path1 = Environment.getExternalStorageDirectory().toString();
		File file1 = new File(path1, "示例保PDF");
		file1.mkdirs();

		// The folder name ends with the formatted time, whose slashes make mkdirs create year,
		// month and day-time levels.
		File file2 = new File(file1, "示例保电子保单"
				+ long2String(System.currentTimeMillis()));
		file2.mkdirs();
		try {
			file2.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The target file is created before the URL is checked, so an empty URL still leaves an
		// empty PDF on storage.
		File file3 = new File(file2, "示例保电子保单.pdf");
		try {
			file3.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The URL is empty until the detail request has succeeded; in that case the else branch
		// only removes the dialog.
		if (!TextUtils.isEmpty(ele_policy_txt)) {
			// 下载
			HttpUtils http = new HttpUtils();

			RequestParams params3 = new RequestParams();
			params3.addHeader("COOKIE", "SERVERID="
					+ getSharedPreferences("servercookie", MODE_PRIVATE)
							.getString("SERVERID", ""));

			http.download(ele_policy_txt, file3.getAbsolutePath(), params3,
					new RequestCallBack<File>() {
						@Override
						public void onSuccess(ResponseInfo<File> info) {
							// 移除dialog
							dialog.dismiss();

							Header[] all_headers = info.getAllHeaders();
							for (int i = 0; i < all_headers.length; i++) {
								if (all_headers[i].getValue()
										.contains("SERVERID")) {
									String set_cookie = all_headers[i]
											.getValue().substring(9);
									getSharedPreferences("servercookie",
											MODE_PRIVATE).edit()
											.putString("SERVERID", set_cookie)
											.commit();
								}
							}

							// Uses the same size rule as the terms download: under 2048 bytes
							// shows failure, over 2048 shows success, and exactly 2048 shows
							// nothing.
							if (info.result.length() < 2048) {
								T.showShort(PolicyDetailActivity.this,"下载失败");
							} else if (info.result.length() > 2048) {
								T.showShort(PolicyDetailActivity.this,"下载成功,已保存到您手机存储的示例保PDF文件夹下");
							}
						}

						@Override
						public void onFailure(HttpException error, String arg1) {
							// 移除dialog
							dialog.dismiss();
							// 网络链接错误
							T.showShort(PolicyDetailActivity.this,"网络连接错误");
						}
					});
		} else {
			dialog.dismiss();
		}
	}

	/**
	 * Same flow as downloadELE, but for the claims application form URL, using its own folder
	 * prefix and file name.
	 */
	private void downloadClaims() {

		dialog = ProgressDialog.show(this, null, "请稍候");

		// 在SD卡上创建文件夹
		String path1 = Environment.getExternalStorageDirectory().toString();
		File file1 = new File(path1, "示例保PDF");
		file1.mkdirs();

		File file2 = new File(file1, "示例保理赔申请书"
				+ long2String(System.currentTimeMillis()));
		file2.mkdirs();
		try {
			file2.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		File file3 = new File(file2, "示例保理赔申请书.pdf");
		try {
			file3.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// An empty claims URL skips the network call, and the else branch dismisses the dialog.
		if (!TextUtils.isEmpty(claims_txt)) {
			// 下载
			HttpUtils http = new HttpUtils();

			RequestParams params3 = new RequestParams();
			params3.addHeader("COOKIE", "SERVERID="
					+ getSharedPreferences("servercookie", MODE_PRIVATE)
							.getString("SERVERID", ""));

			http.download(claims_txt, file3.getAbsolutePath(), params3,
					new RequestCallBack<File>() {
						@Override
						public void onSuccess(ResponseInfo<File> info) {
							// 移除dialog
							dialog.dismiss();

							Header[] all_headers = info.getAllHeaders();
							for (int i = 0; i < all_headers.length; i++) {
								if (all_headers[i].getValue()
										.contains("SERVERID")) {
									String set_cookie = all_headers[i]
											.getValue().substring(9);
									getSharedPreferences("servercookie",
											MODE_PRIVATE).edit()
											.putString("SERVERID", set_cookie)
											.commit();
								}
							}

							if (info.result.length() < 2048) {
								T.showShort(PolicyDetailActivity.this,"下载失败");
							} else if (info.result.length() > 2048) {
								T.showShort(PolicyDetailActivity.this,"下载成功,已保存到您手机存储的示例保PDF文件夹下");
							}
						}

						@Override
						public void onFailure(HttpException error, String arg1) {
							// 移除dialog
							dialog.dismiss();
							// 网络链接错误
							T.showShort(PolicyDetailActivity.this,"网络连接错误");
						}
					});
		} else {
			dialog.dismiss();
		}
	}

	/**
	 * Formats epoch milliseconds in the device's default time zone; the result contains '/' and
	 * ':', and the download folders rely on the slashes to split into levels.
	 */
	public String long2String(long l) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sf.format(new Date(l));
	}

	/**
	 * The title back arrow and the system back key follow the same rule, based on the from extra.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.policydetail_title_left:
			// "success" reopens SuccessActivity with the same id, and "policy" returns to the
			// policy list; with any other value the click does nothing.
			if (from.equals("success")) {
				Intent intent=new Intent(this,SuccessActivity.class);
				intent.putExtra("id", id);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}else if (from.equals("policy")) {
				Intent intent=new Intent(this,MyPolicyActivity_2.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
			break;
		case R.id.policydetail_ele_policy:
			downloadELE();
			break;
		case R.id.policydetail_terms:
			downloadTerms();
			break;
		case R.id.policydetail_claims_application:
			downloadClaims();
			break;
		case R.id.policydetail_send:
			showEmailDialog();
			break;
		case R.id.tuibao:
			tuibao();
			break;
		default:
			break;
		}

	}
	
	//退保
	private void tuibao() {
		// Builds and shows a bottom dialog that asks for a cancellation reason; the request is
		// only sent from its confirm button.
		builder_tuibao = new AlertDialog.Builder(this);

		View view = LayoutInflater.from(this).inflate(R.layout.send_tuibao,null);
		builder_tuibao.setView(view);

		adialog_tuibao = builder_tuibao.create();
		adialog_tuibao.setTitle(null);
		adialog_tuibao.setCancelable(true);

		cancel_tuibao = (TextView) view.findViewById(R.id.send_tuibao_cancel);
		ok_tuibao = (TextView) view.findViewById(R.id.send_tuibo_sure);
		et_tuibao = (EditText) view.findViewById(R.id.send_tuibao_edt);

		// 设置获得焦点
		et_tuibao.requestFocus();
		// 弹出软键盘
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
		// 切换软键盘显示状态
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);

		// 监听
		cancel_tuibao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(et_tuibao.getWindowToken(), 0);
				adialog_tuibao.dismiss();
			}
		});
		ok_tuibao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reason must be non-empty and at least 10 characters long; a 9-character
				// reason shows the length toast and is not sent.
				if (TextUtils.isEmpty(et_tuibao.getText().toString())) {
					T.showShort(PolicyDetailActivity.this, "请填写退保原因，谢谢您的合作");
				}else if (et_tuibao.getText().toString().length()<10) {
					T.showShort(PolicyDetailActivity.this, "填写内容请超过10个字，谢谢您的合作");
				}else {
					tuibaoIfLogin(et_tuibao.getText().toString());
				}
			}

		});

		// Positions the dialog at the bottom with a 30 pixel vertical offset, and the attributes
		// are applied before show.
		Window window = adialog_tuibao.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		params.x = 0;
		params.y = 30;

		window.setAttributes(params);

		adialog_tuibao.show();
	}
		
	/**
	 * Posts the cancellation with the policy id, the reason, the current sid and a millisecond
	 * timestamp, plus an MD5 sign computed over the same values.
	 */
	private void tuibaoIfLogin(String reason) {
		
		String url="https://m.insurer.example/api2/personal/cancelpolicy";
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		
		params.addBodyParameter("id", id);
		params.addBodyParameter("reason", reason);
		
		// Reads sid again from preferences rather than using the copy taken in onCreate.
		sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		params.addBodyParameter("sid", sid);
		long time=System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		
		//签名
		String token="#YOUR_SIGN_SALT";
		// The signed string joins id, reason, sid and timestamp with '#' and appends the salt
		// string directly. Changing the order or any field changes the digest sent as sign.
		String encodes=id+"#"+reason+"#"+sid+"#"+String.valueOf(time)+token;
		String sign = MD5Util.MD5(encodes);
		params.addBodyParameter("sign", sign);

		// The shared progress dialog is not used here; the reason dialog stays open until a
		// response arrives.
		http.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						String result=arg0.result;
						
						Header[] all_headers = arg0.getAllHeaders();
						for (int i = 0; i < all_headers.length; i++) {
							if (all_headers[i].getValue().contains("SERVERID")) {
								String set_cookie = all_headers[i].getValue().substring(9);
								getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", set_cookie).commit();
							}
						}
						try {
							JSONObject object=new JSONObject(result);
							int code=object.optInt("code");
							// On success the cancel button and the payment block are both hidden,
							// so the screen shows the cancelled state without a reload.
							if (code==0) {
								adialog_tuibao.dismiss();
								T.showShort(PolicyDetailActivity.this,"退保成功");
								tuibao.setVisibility(View.GONE);
								ll_status.setVisibility(View.GONE);
							}else {
								//移除dialog
								adialog_tuibao.dismiss();
								// Any non-zero code closes the dialog and shows the server's
								// message text.
								T.showShort(PolicyDetailActivity.this, object.optString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A network failure leaves the reason dialog open, so the user can press
					// confirm again.
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						T.showShort(PolicyDetailActivity.this, "网络链接错误");
					}
				});
		
	}

	/**
	 * Builds a bottom dialog that takes an email address and asks the server to send the policy to
	 * it.
	 */
	private void showEmailDialog() {
		builder = new AlertDialog.Builder(this);

		View view = LayoutInflater.from(this).inflate(R.layout.sendemail_dialog,null);
		builder.setView(view);

		adialog = builder.create();
		adialog.setTitle(null);
		adialog.setCancelable(true);

		cancel = (TextView) view.findViewById(R.id.sendmail_cancel);
		ok = (TextView) view.findViewById(R.id.sendmail_sure);
		et = (EditText) view.findViewById(R.id.sendmail_edit);

		// 设置获得焦点
		et.requestFocus();
		// 弹出软键盘
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
		// 切换软键盘显示状态
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_NOT_ALWAYS);

		// 监听
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				adialog.dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String email=et.getText().toString();
				// Both an empty address and one that fails isEmail fall through to the else
				// branch, which keeps the dialog open.
				if (!TextUtils.isEmpty(email)&&isEmail(email)) {
					//请转圈
					final ProgressDialog dia=ProgressDialog.show(PolicyDetailActivity.this, null, "请稍候", true,true);
					//向服务器传输数据
					String url="https://m.insurer.example/api2/personal/sendpolicymail";
					HttpUtils http=new HttpUtils();
					// Sets a socket timeout of 60 * 1000 = 60000 ms for this request only.
					http.configSoTimeout(60*1000);
					RequestParams params=new RequestParams();
					params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
					params.addBodyParameter("id", id);
					params.addBodyParameter("email", email);
					long time=System.currentTimeMillis();
					params.addBodyParameter("timestamp", String.valueOf(time));
					// Uses the sid read in onCreate, so the stored session is not re-read here.
					params.addBodyParameter("sid", sid);
					
					//签名
					String token="#YOUR_SIGN_SALT";
					// Sign order here is email, id, sid, timestamp and then the salt, which
					// differs from the cancellation request.
					String encodes=email+"#"+id+"#"+sid+"#"+String.valueOf(time)+token;
					String sign = MD5Util.MD5(encodes);
					params.addBodyParameter("sign", sign);
					
					// The small progress dialog is cancelable, so the user can dismiss it while
					// the request is still running.
					http.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

								// Both callbacks close the spinner and the email dialog before
								// anything else, so the user must reopen the dialog to retry.
								@Override
								public void onFailure(HttpException error,String msg) {
									//移除dialog
									dia.dismiss();
									//取消edittext
									adialog.dismiss();
									//网络链接错误
									T.showShort(PolicyDetailActivity.this, "网络连接错误");
								}

								@Override
								public void onSuccess(ResponseInfo<String> info) {
									//移除dialog
									dia.dismiss();
									//取消edittext
									adialog.dismiss();
									
									String result=info.result;	
									Header[] all_headers = info.getAllHeaders();
									for (int i = 0; i < all_headers.length; i++) {
										if (all_headers[i].getValue().contains("SERVERID")) {
											String set_cookie = all_headers[i].getValue().substring(9);
											getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", set_cookie).commit();
										}
									}
									
									try {
										JSONObject obj=new JSONObject(result);
										int code=obj.optInt("code");
										// The server's message is shown for every code, whether or
										// not it is zero.
										if (code==0) {
											T.showShort(PolicyDetailActivity.this, obj.optString("message"));
											adialog.dismiss();
										}else {
											T.showShort(PolicyDetailActivity.this, obj.optString("message"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
						});
				}else {
					// Shows the keyboard again for the same field so that the address can be
					// corrected in place.
					imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
					T.showShort(PolicyDetailActivity.this, "请输入正确的邮箱");
				}
			}

		});

		// Unlike the cancellation dialog, this one is shown before its window is positioned: it is
		// padded to zero, set to the bottom, and offset by 10 and 40 pixels.
		adialog.show();
		
		Window window = adialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.BOTTOM);
		params.x = 10;
		params.y = 40;

		window.setAttributes(params);

	}
	/**
	 * super is not called, so the system back key never simply finishes the activity; it only
	 * navigates for the two known from values.
	 */
	@Override
	public void onBackPressed() {
		if (from.equals("success")) {
			Intent intent=new Intent(this,SuccessActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}else if (from.equals("policy")) {
			Intent intent=new Intent(this,MyPolicyActivity_2.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
	}
	/**
	 * Checks the whole string against the regex: the local part uses letters, digits, '_', '-' and
	 * '.', and the domain is either dot-terminated labels or a bracketed IPv4 prefix.
	 */
	public boolean isEmail(String email) {
		String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(str);

		Matcher m = p.matcher(email);
		return m.matches();

	}
}
