/*
 * Relies entirely on the inherited Umeng WBShareCallBackActivity, adding no behaviour of its own.
 */
package com.mellavo.datebaoapp;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
