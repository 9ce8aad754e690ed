/*
 * Shows a product list web page in a WebView that is built in code and kept in a static field.
 * Other classes can reach the page through that field while the view exists, and onDestroyView
 * clears it.
 */
package com.mellavo.datebaoapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The selling tab: the product list page. MainActivity's back key walks its history.
 */
public class Selling_Fragment extends Fragment {
	/**
	 * Static so other screens can reach the page; it is null before onCreateView and after
	 * onDestroyView.
	 */
	public static WebView webview;
	public static WebBackForwardList lists;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new WebView is built each time the view is created, so its history starts empty every
		// time.
		webview = new WebView(getActivity());
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl("http://m.insurer.example/product/index");
		return webview;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the static field does not keep the destroyed view and its activity alive.
		webview = null;
	}
}
