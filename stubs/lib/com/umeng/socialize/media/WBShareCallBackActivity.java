// Stand-in for Umeng share (outside service, not served by any registry): WBShareCallBackActivity, the activity
// the Weibo client returns to; a plain Activity here.
package com.umeng.socialize.media;

import android.app.Activity;

public class WBShareCallBackActivity extends Activity {
}
