package com.mellavo.datebaoapp.utils;

/** File helper; PolicyDetailActivity only declares a field of it. */
public class FileUtils {
}
