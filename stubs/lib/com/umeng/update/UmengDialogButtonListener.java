// Stand-in for Umeng update (outside service, not served by any registry): UmengDialogButtonListener, told the
// update dialog's button.
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
