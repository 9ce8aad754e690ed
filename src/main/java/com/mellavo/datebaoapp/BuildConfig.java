package com.mellavo.datebaoapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
