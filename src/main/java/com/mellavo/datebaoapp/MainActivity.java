/*
 * Hosts the app's four bottom tabs and keeps a step count in sync with a background service.
 * Checking a RadioGroup button calls setFragmentSelect, which hides every tab fragment, then adds
 * the chosen one the first time under a tag so it can be found again, or shows it on later visits.
 * In onCreate the activity binds to and starts StepService, then polls it through two Messengers:
 * each reply carrying a count schedules the next request half a second later. It also queries a
 * version endpoint and the Umeng update agent, and on back it first steps the selling web view
 * back, otherwise exiting after two presses within four seconds.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mellavo.datebaoapp.fragment.Find;
import com.mellavo.datebaoapp.fragment.Home;
import com.mellavo.datebaoapp.fragment.Mine;
import com.mellavo.datebaoapp.fragment.Selling_Fragment;
import com.mellavo.datebaoapp.steps.StepService;
import com.mellavo.datebaoapp.utils.AppUtils;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.utils.ViewServer;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * @类名 MainActivity
 * @类的作用 Activity用于主页
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, Handler.Callback {
	private static String CURRENTDATE = "";
	private RadioGroup group;
	private RadioButton btn_home, btn_free, btn_sell, btn_mine;
	private int id;
	int i;
	private String sid;
	private FragmentManager manager;
	private Fragment home, free, sell, mine, find;
	// 避免用户多次按返回键一直导致finishAll方法
	private boolean isExit = false;
	private String versionname;
	private boolean isUpdate;
	// X5内核是否可用
	private volatile boolean isX5WebViewEnabled = false;
	private int steps;
	/**
	 * Delay in milliseconds between a step reply and the next request; 500 gives about two
	 * requests per second while replies keep arriving.
	 */
	private long TIME_INTERVAL = 500;
	/**
	 * Handles the delayed what 2 messages; the reply Messenger's Handler uses the same callback,
	 * so both message kinds meet in one switch in handleMessage.
	 */
	private Handler delayHandler;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//加载未销毁前的fragment实例
		// 获得管理器
		manager = this.getSupportFragmentManager();
		// 判断如果不为空
		if (savedInstanceState != null) {
			// These tags match the ones passed to action.add in setFragmentSelect, so a fragment
			// found here is shown again rather than added a second time.
			home = manager.findFragmentByTag("home");
			free = manager.findFragmentByTag("free");
			sell = manager.findFragmentByTag("sell");
			mine = manager.findFragmentByTag("mine");
		}
		super.onCreate(savedInstanceState);
		
		ViewServer.get(this).addWindow(this);
		
		setContentView(R.layout.activity_main);
		
		delayHandler = new Handler(this);
		//启动计步service
		intent = new Intent(this,StepService.class);
		// Binding delivers the IBinder to conn; because the service is also started, unbindService
		// in onDestroy does not by itself stop it.
		bindService(intent,conn, BIND_AUTO_CREATE);
		startService(intent);	
		
		initView();
		
		versionname = AppUtils.getVersionName(this);
		getUpdateInfo();
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				// Status 0 is the only case handled; any other result of the update check is
				// ignored.
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(MainActivity.this, updateInfo);
					break;
				}
			}
		});
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
			@Override
			public void onClick(int status) {
				switch (status) {
				// Declining closes every activity through finishAll when isUpdate is false and
				// only shows a toast when it is true; isUpdate stays false until getUpdateInfo's
				// response sets it, so an answer given before that response arrives takes the
				// finishAll path.
				case 6: // not now
					if (!isUpdate) {
						MellavoApplication.finishAll(MainActivity.this);
					} else {
						Toast.makeText(MainActivity.this, "取消更新", Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewServer.get(this).removeWindow(this);
		
		unbindService(conn);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		//计步
		MellavoApplication.getSteps();
		int steps1 = steps;
	}
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//获取消息回复Meessenger
			try {
				// The first request, what 0 with replyTo set, starts the loop; handleMessage
				// treats a what 1 on mGetReplyMessenger as the step answer and sends each later
				// request itself.
				messenger = new Messenger(service);
				Message msg = Message.obtain(null, 0);
				msg.replyTo = mGetReplyMessenger;
				messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
	};
	//自定义服务链接前台的信使
	private Messenger messenger;
	//自定义接受来自服务的消息
	private Messenger mGetReplyMessenger = new Messenger(new Handler(this));
	//核心接口，回调方法
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			//获取传过来的计步数据
			MellavoApplication.steps = steps = msg.getData().getInt("step");
			// Each step reply (what 1) schedules a what 2 on this activity after TIME_INTERVAL ms,
			// and what 2 asks the service again, so polling continues only while replies keep
			// arriving and the activity is not destroyed.
			if (!isDestroyed()) delayHandler.sendEmptyMessageDelayed(2, TIME_INTERVAL);
			break;
		case 2:
			//再次向服务请求计步数据
			try {
				// messenger is set in onServiceConnected, and a what 2 is only scheduled after a
				// what 1 reply, so it is non-null by the time this runs.
				Message msg2 = Message.obtain(null, 0);
				msg2.replyTo = mGetReplyMessenger;
				messenger.send(msg2);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		}
		// Returning false lets the Handler's own handleMessage run afterwards; a plain Handler
		// does nothing there.
		return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		ViewServer.get(this).setFocusedWindow(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * @方法名 initView
	 * @方法的作用 初始化组件
	 */
	private void initView() {
		// The "type" extra must be the view id of one of the RadioButtons, such as R.id.main_mine;
		// -1 means it is absent and selects the home tab.
		id = this.getIntent().getIntExtra("type", -1);
		group = (RadioGroup) findViewById(R.id.main_downbar);
		group.setOnCheckedChangeListener(this);

		btn_home = (RadioButton) findViewById(R.id.main_home);
		btn_free = (RadioButton) findViewById(R.id.main_free);
		btn_sell = (RadioButton) findViewById(R.id.main_selling);
		btn_mine = (RadioButton) findViewById(R.id.main_mine);

		if (id != -1) {
			RadioButton btn = (RadioButton) findViewById(id);
			btn.setChecked(true);
			// setChecked fires onCheckedChanged only when the check state changes, so this direct
			// call selects the fragment either way; when the event did fire, it runs one more
			// transaction that hides and shows the same fragment.
			setFragmentSelect(id);
		} else {
			RadioButton btn = (RadioButton) findViewById(R.id.main_home);
			btn.setChecked(true);
			setFragmentSelect(R.id.main_home);
		}
	}// 初始化

	// 隐藏所有的fragment
	private void hideAllFragment(FragmentTransaction action) {
		// Each fragment is created only on its first selection, so the ones never selected are
		// still null here.
		if (home != null) {
			action.hide(home);
		}
		if (free != null) {
			action.hide(free);
		}
		if (sell != null) {
			action.hide(sell);
		}
		if (mine != null) {
			action.hide(mine);
		}
	}

	@SuppressLint("ResourceAsColor")
	public void setFragmentSelect(int id) {
		if (manager != null) {
			// 获取事物
			FragmentTransaction action = manager.beginTransaction();
			// 隐藏掉所有的fragment
			hideAllFragment(action);

			// An id outside these four cases leaves every existing fragment hidden and none shown.
			switch (id) {
			case R.id.main_home:
				if (home == null) {
					home = new Home();
					action.add(R.id.main_content, home, "home");
				} else {
					action.show(home);
				}
				break;
			case R.id.main_selling:
				if (sell == null) {
					sell = new Selling_Fragment();
					action.add(R.id.main_content, sell, "sell");
				} else {
					action.show(sell);
				}
				break;
			case R.id.main_free:
				if (free == null) {
					free = new Find();
					action.add(R.id.main_content, free, "free");
				} else {
					action.show(free);
				}
				break;
			case R.id.main_mine:
				if (mine == null) {
					mine = new Mine();
					action.add(R.id.main_content, mine, "mine");
				} else {
					action.show(mine);
					// The refresh event, true under the tag "refresh", is posted only when an
					// existing Mine fragment is shown again, not when it is first created.
					EventBus.getDefault().post(true,"refresh");
				}
				break;
			}
			// 提交事务
			action.commit();
		}
	}

	/**
	 * With no call to super, nothing is written to outState, including the view and fragment state
	 * FragmentActivity would otherwise save.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		setFragmentSelect(checkedId);
	}
	// 双击退出
	private void exitBy2Click() {
		// A first press arms isExit and a new Timer clears it after 4000 ms; a press while armed
		// closes all activities. Example: presses at 0 s and 3 s exit, presses at 0 s and 5 s only
		// show the toast twice.
		if (isExit == false) {
			isExit = true; // 准备退出
			T.showShort(this, "再次点击退出");
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 4000); // 如果4秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			MellavoApplication.finishAll(this);
		}
	}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// On the back key, if any page in the selling web view's history lacks "post" in its URL,
			// this goes back one page and skips the exit logic. Only a history made entirely of "post"
			// pages lets the key reach exitBy2Click.
			if(keyCode == KeyEvent.KEYCODE_BACK&&Selling_Fragment.webview != null&&Selling_Fragment.webview.canGoBack()){
				// Example: for a history of "/home" then "/post/1", index 0 lacks "post", so
				// goBack runs; for "/post/1" then "/post/2" the loop ends and the press counts
				// toward exit.
				Selling_Fragment.lists = Selling_Fragment.webview.copyBackForwardList();
				for (int i = 0; i < Selling_Fragment.lists.getSize(); i++) {
					if(!Selling_Fragment.lists.getItemAtIndex(i).getUrl().contains("post")){
						Selling_Fragment.webview.goBack();
						return false;
					}
				}
			}
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				exitBy2Click();
			}
			return false;
		} 

	private void getUpdateInfo() {
		HttpUtils utils = new HttpUtils();
		String url = "http://m.app.example/api2/util/versionUpdateRemind";
		utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					// Only code 0 with data.level 1 changes isUpdate; any other value or a JSON
					// error leaves it as it was, and a network failure only shows a toast.
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject o = obj.optJSONObject("data");
						int level = o.optInt("level");
						if (level == 1) {
							String version_number = o.optString("version_number");
							// The result of matchVersionName on the installed and reported version
							// names decides what "not now" does in the Umeng dialog.
							isUpdate = AppUtils.matchVersionName(versionname, version_number);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				T.showShort(MainActivity.this, "网络连接错误");
			}
		});
	}
	
	//X5内核初始化回调
	private QbSdk.PreInitCallback myCallback = new QbSdk.PreInitCallback() {
		@Override
		public void onViewInitFinished(boolean arg0) {
			// isX5WebViewEnabled becomes true whatever arg0 reports; because the field is
			// volatile, threads that read it afterwards see the new value.
			WebView w = new WebView(MainActivity.this);
			isX5WebViewEnabled = true;
		}

		@Override
		public void onCoreInitFinished() {
		}
	};
	
	
}
