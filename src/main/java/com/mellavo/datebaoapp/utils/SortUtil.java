/*
 * Builds signing strings from a map by ordering its keys case-insensitively and joining the
 * entries, then appending a fixed suffix; the text is returned as is for the caller to use.
 */
package com.mellavo.datebaoapp.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SortUtil {
	
	/**
	 * 按照字典排序key方法!!!
	 * @param map
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String sortHashMap(HashMap<String, String> map) {
	     //第一种：利用Map的entrySet方法转化为list进行排序
		List<String> entryList = new ArrayList();
		// Only keys are collected; each value is looked up again after sorting.
		for (final Map.Entry<String, String> entry : map.entrySet()) {
	        final String key = entry.getKey();
	        final String value = entry.getValue();
	        entryList.add(key);
		}
	     
	    int num = entryList.size() ;
	    System.out.println(num+"");
	    String[] strings = entryList.toArray(new String[num]) ;
	    // Case-insensitive order puts 'A' before 'b'; keys equal when case is ignored keep their
	    // HashMap iteration order because the object sort is stable.
	    Arrays.sort(strings, String.CASE_INSENSITIVE_ORDER);
	    StringBuilder builder = new StringBuilder() ;
	    for(int i = 0 ;i<num;i++){
	    	String value = map.get(strings[i]) ;
	    	System.out.println(value);
	    	// Each value is followed by '#' and keys are left out, e.g. {b=2, A=1} gives '1#2#'
	    	// then the salt; an empty map yields only the salt.
	    	String temp = value +"#" ;
	    	builder.append(temp);
	    }
	    String temp = builder.toString() ;
	    temp+="YOUR_SIGN_SALT" ;
	    return temp ;
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String sortHashMapIncludeKey(HashMap<String, String> map) {
	     //第一种：利用Map的entrySet方法转化为list进行排序
		List<String> entryList = new ArrayList();
		for (final Map.Entry<String, String> entry : map.entrySet()) {
	        final String key = entry.getKey();
	        final String value = entry.getValue();
	        entryList.add(key);
		}
	     
	     int num = entryList.size() ;
	     System.out.println(num+"");
	     String[] strings = entryList.toArray(new String[num]) ;
	     Arrays.sort(strings, String.CASE_INSENSITIVE_ORDER);
	     StringBuilder builder = new StringBuilder() ;
	     for(int i = 0 ;i<num;i++){
	    	 // Pairs are written as key=value&, e.g. {b=2, A=1} gives 'A=1&b=2&' before the
	    	 // trailing key= entry is appended.
	    	 String value = strings[i]+"="+map.get(strings[i]) ;
	    	 String temp = value +"&" ;
	    	 builder.append(temp);
	     }
	     String temp = builder.toString() ;
	     Log.e("long", temp);
	     temp+="key=YOUR_API_KEY" ;
	     
	     return temp ;
	}
	
}
