package com.mellavo.datebaoapp;

/**
 * 发现页栏目的网页：显示"url"的页面，标题为"title"（与WebViewActivity相同）
 */
public class FindWebActivity extends WebViewActivity {
}
