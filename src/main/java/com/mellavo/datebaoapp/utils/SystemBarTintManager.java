package com.mellavo.datebaoapp.utils;

/** The status bar tint helper; the screens only declare a field of it. */
public class SystemBarTintManager {
}
