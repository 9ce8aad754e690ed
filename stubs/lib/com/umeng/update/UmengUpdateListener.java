// Stand-in for Umeng update (outside service, not served by any registry): UmengUpdateListener, told the check's outcome.
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
