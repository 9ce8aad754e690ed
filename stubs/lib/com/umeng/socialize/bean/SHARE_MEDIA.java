// Stand-in for Umeng share (outside service, not served by any registry): SHARE_MEDIA, the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, WEIXIN, WEIXIN_CIRCLE, SINA
}
