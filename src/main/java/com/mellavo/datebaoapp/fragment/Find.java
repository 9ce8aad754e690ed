/*
 * Fragment that shows a pull-to-refresh scroll view with two header blocks of web links and an
 * article list below three header views. The first pull-down, while pullCount is 1, fetches the
 * header data and, only if that succeeds, the article list. Later pull-downs fetch newer articles
 * and put them in front; pull-ups fetch older ones and append them. maxPage and minPage hold the
 * highest and lowest loaded article ids and drive both requests. An EventBus event tagged
 * "refresh" replaces the last clicked article with new praise and comment counts.
 */
package com.mellavo.datebaoapp.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mellavo.datebaoapp.FindWebActivity;
import com.mellavo.datebaoapp.R;
import com.mellavo.datebaoapp.ReadActivity;
import com.mellavo.datebaoapp.adapter.FindAdapter;
import com.mellavo.datebaoapp.adapter.FindHeader1Adapter;
import com.mellavo.datebaoapp.adapter.FindHeader2Adapter;
import com.mellavo.datebaoapp.bean.FindBean;
import com.mellavo.datebaoapp.bean.FindBeanDataItem;
import com.mellavo.datebaoapp.bean.FindHeader;
import com.mellavo.datebaoapp.utils.SPUtils;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.MyGridView;
import com.mellavo.datebaoapp.view.MyListView;
import com.mellavo.datebaoapp.view.pulltorefresh.ILoadingLayout;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshBase;
import com.mellavo.datebaoapp.view.pulltorefresh.PullToRefreshScrollView;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 发现
 */
public class Find extends Fragment implements PullToRefreshBase.OnRefreshListener2<ScrollView> {
	private View view;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private MyGridView mHeaderGridView;
	private MyListView mHeaderListView;
	/**
	 * Recommended header entries for mHeaderListView; its click handler reads this list by row
	 * position.
	 */
	private List<FindHeader.FindHeaderData.FindHeaderDataItem> list2;
	/**
	 * Ordinary header entries for mHeaderGridView; its click handler reads this list by cell
	 * position.
	 */
	private List<FindHeader.FindHeaderData.FindHeaderDataItem> list1;
	private TextView header3_txt;
	private MyListView mListView;
	/**
	 * Response of the first list load; its title is also passed to ReadActivity when an article is
	 * clicked.
	 */
	private FindBean bean;
	/**
	 * Articles in display order, highest id first; refreshes insert at the front, loads append,
	 * and the adapter is given the list again after each change.
	 */
	private List<FindBeanDataItem> list;
	private FindAdapter adapter;
	private int page=13;
	/**
	 * Index into list of the last clicked article; the "refresh" event updates the entry at this
	 * index.
	 */
	private int newPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset each time the view is created, so the next pull-down takes the full
		// header-then-list path in requestRefreshData.
		pullCount=1;
		view = inflater.inflate(R.layout.find, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registration is needed for the @Subscriber refresh method to receive events; onDestroy
		// removes it.
		EventBus.getDefault().register(this);
		ImageView image = (ImageView) view.findViewById(R.id.title_left);
		image.setVisibility(View.GONE);
		TextView title_txt = (TextView) view.findViewById(R.id.title_txt);
		title_txt.setText("发现");

		// 下拉刷新
		mPullToRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.find_scrollview);
		// ListView
		mListView = (MyListView) view.findViewById(R.id.find_list);
		mListView.setFocusable(false);
		// 添加头布局
		View inflate_head_1_1 = LayoutInflater.from(getActivity()).inflate(R.layout.find_head_1_1, null);
		View inflate_head_2_2 = LayoutInflater.from(getActivity()).inflate(R.layout.find_header_2_2, null);
		View inflate_head_3 = LayoutInflater.from(getActivity()).inflate(R.layout.find_header_3, null);
		// Three header views are added, so list rows 0 to 2 are headers and articles start at row
		// 3; the click handler in setAdapter subtracts this offset.
		mListView.addHeaderView(inflate_head_1_1);
		mListView.addHeaderView(inflate_head_2_2);
		mListView.addHeaderView(inflate_head_3);
		// 标题
		header3_txt = (TextView) view.findViewById(R.id.find_header_3_txt);
		// 头部ListView
		mHeaderListView = (MyListView) view.findViewById(R.id.find_header_1_1_list);
		// 头部GridView
		mHeaderGridView = (MyGridView) view.findViewById(R.id.find_header_2_2_grid);
		// The nested lists are made non-focusable so they do not take focus inside the enclosing
		// scroll view.
		mHeaderListView.setFocusable(false);
		mHeaderGridView.setFocusable(false);

		mHeaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), FindWebActivity.class);
				// No header views are added to this list, so position indexes list2 directly.
				intent.putExtra("title", list2.get(position).getTitle());
				intent.putExtra("url", list2.get(position).getUrl());
				startActivity(intent);

			}
		});
		mHeaderGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), FindWebActivity.class);
				intent.putExtra("title", list1.get(position).getTitle());
				intent.putExtra("url", list1.get(position).getUrl());
				startActivity(intent);

			}
		});
		// 第一次获取头部数据，在获取listview
		if(pullCount==1){
			// The posted task runs 400 ms later, after this method has finished and the refresh
			// listener below is registered.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mPullToRefreshScrollView != null) {
						mPullToRefreshScrollView.setRefreshing();
					}

				}
			}, 400);
		}
		
			

		// 设置上拉下拉加载
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		// 下拉
		ILoadingLayout startLabels = mPullToRefreshScrollView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel("下拉刷新...");// 下拉的时候
		startLabels.setRefreshingLabel("正在载入...");// 刷新过程中
		startLabels.setReleaseLabel("放开刷新...");// 松开

		// 上拉
		ILoadingLayout endLabels = mPullToRefreshScrollView.getLoadingLayoutProxy(false, true);

		endLabels.setPullLabel("上拉加载...");
		endLabels.setRefreshingLabel("正在载入...");
		endLabels.setReleaseLabel("加载更多...");
		// 注册刷新监听
		mPullToRefreshScrollView.setOnRefreshListener(this);

	}

	/**
	 * A list still null, because the header request has not succeeded, leaves that view without an
	 * adapter.
	 */
	private void setHeader() {
		if (list2 != null) {
			FindHeader1Adapter adapter = new FindHeader1Adapter(getActivity(), list2);
			mHeaderListView.setAdapter(adapter);
		}
		if (list1 != null) {
			FindHeader2Adapter adapter = new FindHeader2Adapter(getActivity(), list1);
			mHeaderGridView.setAdapter(adapter);
		}

	}

	/**
	 * Runs after each successful first list load, replacing any earlier adapter and click listener
	 * with new ones over the current list.
	 */
	private void setAdapter() {

		adapter = new FindAdapter(list, getActivity());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Converts a list row to an article index: with three headers, row 5 gives article
				// 2, and rows 0 to 2 give negative values and are ignored.
				newPosition = position - 3;
				if (newPosition >= 0) {
					articleImageAddPraise = list.get(newPosition).getArticleImageAddPraise();
					Intent intent = new Intent(getActivity(), ReadActivity.class);
					intent.putExtra("url", list.get(newPosition).getArticleInfoUrl());
					intent.putExtra("id", list.get(newPosition).getId());
					intent.putExtra("title", bean.getData().getTitle());
					intent.putExtra("articleImageAddPraise", 0);
					startActivity(intent);
				}
			}
		});

	}

	/*
	 * 接收传递过来的点赞数和评论数（格式：点赞#评论）
	 */
	private int articleImageAddPraise;

	/**
	 * Gets a string in the form "praise#comments" and rebuilds the article at newPosition with
	 * those two values.
	 */
	@Subscriber(tag = "refresh")
	private void refresh(String s) {
		Log.e("long", "传递的数据"+s+"=="+newPosition);
		View childAt = mListView.getChildAt(newPosition );//header 3个不算
		FindBeanDataItem beanItem = list.get(newPosition);
		TextView dianzanTxt = (TextView) childAt.findViewById(R.id.find_list_item_dianzan);
		TextView pinglunTxt = (TextView) childAt.findViewById(R.id.find_list_item_pinglun);
		// For example, "12#4" sets praise to "12" and the comment count to 4; the second part must
		// parse as an integer.
		String[] split = s.split("#");
		Log.e("long", split[0]+"看一看"+split[1]);
		// A new item copies every other field from the old one and replaces it at the same index,
		// so the adapter redraws that row with the new counts.
		FindBeanDataItem item = new FindBeanDataItem();
		item.setPraise(split[0]);
		item.setCommentCount(Integer.valueOf(split[1]));
		item.setArticleInfoUrl(beanItem.getArticleInfoUrl());
		item.setId(beanItem.getId());
		item.setImg(beanItem.getImg());
		item.setKeywords(beanItem.getKeywords());
		item.setSubtitle(beanItem.getSubtitle());
		item.setTitle(beanItem.getTitle());
		item.setVisitation(beanItem.getVisitation());
		Log.e("long", item.toString());
		list.set(newPosition, item);
		Log.e("long", list.toString());
		adapter.notifyDataSetChanged();
	}

	/*
	 * 请求头布局
	 */
	private void requestDataForHeader() {
		// The article list is requested only from onSuccess, so it always follows the header data;
		// a failure shows a toast and stops the chain.
		String URL = "http://m.insure.example/api2/find/zone";
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, URL, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// isAdded prevents a toast after the fragment has left its activity, when
				// getActivity would return null.
				if (isAdded()) T.showShort(getActivity(), "网络连接错误");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				Log.e("long", json);
				Gson gson = new Gson();
				FindHeader fromJson = gson.fromJson(json, FindHeader.class);
				list1 = fromJson.getData().getCategory_ordinary();
				list2 = fromJson.getData().getCategory_recommended();
				setHeader();
				requestDataForList();
			}
		});
	}

	/*
	 * 请求ListView布局
	 */
	private void requestDataForList() {
						// The saved sid is read from preferences, with an empty string if none was
						// saved; it is sent only with this first list request.
						SharedPreferences sp = SPUtils.getSP(getActivity());
						String sid = sp.getString("sid", "");
						Log.e("long", "登陆后的sid");
						String url = "https://m.insure.example/api2/find/ajaxArticleListById?sid=" + sid + "&refresh=";
				HttpUtils httpUtils2 = new HttpUtils();
				httpUtils2.send(HttpRequest.HttpMethod.GET, url,
						new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0, String arg1) {
								if (isAdded()) T.showShort(getActivity(), "网络连接错误");
							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								String result = responseInfo.result;
								Log.e("long", "第一次加载"+result);
								Gson gson = new Gson();
								// Kept in the field because the article click handler reads its
								// title later.
								bean = gson.fromJson(result,FindBean.class);
								String title = bean.getData().getTitle();
								header3_txt.setText(title);
								list = bean.getData().getList();
								// Ids must parse as integers; for ids 50 down to 41, maxPage
								// becomes 50 and minPage 41, and an empty list leaves both
								// unchanged.
								if (!list.isEmpty()) {
									maxPage = Integer.valueOf(list.get(0).getId());
									minPage = Integer.valueOf(list.get(list.size()-1).getId());
								}
								setAdapter();
							}
						});
	}

	/**
	 * The request runs asynchronously while FinishRefresh closes the indicator after one second,
	 * whatever the request's outcome; pullCount is raised afterwards, so the first pull-down still
	 * sees 1.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// 刷新数据
		requestRefreshData();
		// 结果
		FinishRefresh task = new FinishRefresh();
		task.execute();
		pullCount++;
	}

	/**
	 * Same pattern as pull-down: start the load, close the indicator on a timer and count the
	 * pull.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// 加载数据
		requestLoadData();
		// 结果
		FinishRefresh task = new FinishRefresh();
		task.execute();
		pullCount++;
	}

	/**
	 * Highest loaded article id, sent as the refresh parameter to ask for newer articles.
	 */
	private int maxPage;
	/**
	 * Lowest loaded article id, sent as the load parameter to ask for older articles.
	 */
	private int minPage;
	/**
	 * Pull counter: 1 selects the full header-then-list load in requestRefreshData.
	 */
	private int pullCount;

	/*
	 * 加载更多
	 */
	private void requestLoadData() {
		// Nothing is loaded before the first list request has filled the list.
		if (list == null || list.isEmpty()) return;
		list.get(list.size()-1).getId();
		// When minPage is 1 or less, no lower id remains to ask for, so no request is made; the
		// indicator still closes through FinishRefresh.
		if(minPage>1){
		String url = "http://m.insure.example/api2/find/ajaxArticleListById?load=" + minPage;
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Log.e("long", "加载"+result);
				Gson gson = new Gson();
				FindBean bean = gson.fromJson(result, FindBean.class);
				List<FindBeanDataItem> list_refresh = bean.getData().getList();
				if(list_refresh!=null&&list_refresh.size()>0){
				// The batch's first and last ids widen the known range; a batch 40 down to 31
				// after 50 down to 41 lowers minPage to 31 and leaves maxPage at 50.
				int maxData = Integer.valueOf(list_refresh.get(0).getId());
				int minData = Integer.valueOf(list_refresh.get(list_refresh.size()-1).getId());
				if(maxData>maxPage){
					maxPage = maxData;
				}else{
					maxPage=maxPage;
				}
				if(minData<minPage){
					minPage = minData;
				}else{
					minPage=minPage;
				}
				// Older articles go to the end, keeping the list in descending id order.
				list.addAll(list_refresh);
				if(adapter!=null){
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
		}
	}

	/*
	 * 刷新数据
	 */
	private void requestRefreshData() {
		// Falls back to the full load when this is the first pull or no articles are loaded yet.
		if(pullCount==1 || list == null || list.isEmpty()){
			requestDataForHeader();
		}else{
		//刷新的
		list.get(0).getId();
		// Asks for articles newer than the highest id loaded so far.
		String url = "http://m.insure.example/api2/find/ajaxArticleListById?refresh=" + maxPage ;
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				
				Gson gson = new Gson();
				FindBean bean = gson.fromJson(result, FindBean.class);
				List<FindBeanDataItem> list_refresh = bean.getData().getList();
				if(list_refresh!=null&&list_refresh.size()>0){
					int maxData = Integer.valueOf(list_refresh.get(0).getId());
					int minData = Integer.valueOf(list_refresh.get(list_refresh.size()-1).getId());
					if(maxData>maxPage){
						maxPage = maxData;
					}else{
						maxPage=maxPage;
					}
					if(minData<minPage){
						minPage = minData;
					}else{
						minPage=minPage;
					}
				if(list_refresh!=null){
				// 新数据插入到列表前面
				for (int i = 0; i < list_refresh.size(); i++) {
					list.add(i, list_refresh.get(i));
				}
				}
				if(adapter!=null){
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				}
			}

			// A failed refresh is ignored; the list stays as it was.
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}
		});
		}
	}

	/**
	 * Waits one second off the main thread, then ends the refresh animation, so the indicator
	 * closes on a timer rather than when data arrives.
	 */
	private class FinishRefresh extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// AsyncTask runs onPostExecute on the main thread, so the view can be updated here.
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onViewCreated, so a destroyed fragment gets no more
		// "refresh" events.
		EventBus.getDefault().unregister(this);
	}
}
