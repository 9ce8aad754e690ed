/*
 * Builds the same title rows as FindHeader1Adapter; it is only a separate type, with no behaviour
 * of its own.
 */
package com.mellavo.datebaoapp.adapter;

import android.content.Context;

import com.mellavo.datebaoapp.bean.FindHeader.FindHeaderData.FindHeaderDataItem;

import java.util.List;

/**
 * 发现页头部栏目格子（一格一个标题）
 */
public class FindHeader2Adapter extends FindHeader1Adapter {
	public FindHeader2Adapter(Context context, List<FindHeaderDataItem> list) {
		super(context, list);
	}
}
