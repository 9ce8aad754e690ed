/*
 * Sends every WebView file-chooser request to the single OpenFileChooserCallBack given at
 * construction, passing along the WebView's value callback and one accept type. The three
 * openFileChooser overloads serve older WebViews, which call these hidden methods by name, and all
 * of them end in the two-argument version, while onShowFileChooser serves newer WebViews.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ReWebChomeClient extends WebChromeClient {
    private OpenFileChooserCallBack mOpenFileChooserCallBack;

    public ReWebChomeClient(OpenFileChooserCallBack openFileChooserCallBack) {
        Log.e("long", "1");
        this.mOpenFileChooserCallBack = openFileChooserCallBack;
    }

    /**
     * The callback arrives raw: a ValueCallback<Uri> from openFileChooser or a
     * ValueCallback<Uri[]> from onShowFileChooser, and the implementer must answer with the
     * matching type.
     */
    public interface OpenFileChooserCallBack {
        public void openFileChooserCallBack(ValueCallback uploadMsg, String acceptType);
    }

    // 旧版 WebView 的文件选择回调
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        Log.e("long", "2");
        mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        Log.e("long", "3");
        // Passes an empty accept type rather than a default.
        openFileChooser(valueCallback, "");
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,String capture) {
        Log.e("long", "4");
        openFileChooser(valueCallback, acceptType);
    }


    @SuppressLint("NewApi")
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        Log.e("long", "5");

        // 筛选类型，默认为图片
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
            mOpenFileChooserCallBack.openFileChooserCallBack(filePathCallback, fileChooserParams.getAcceptTypes()[0]);
        } else {
            mOpenFileChooserCallBack.openFileChooserCallBack(filePathCallback, "image/*");
        }
        // Returning true tells the WebView that the app will invoke filePathCallback itself.
        return true;
    }
}
