// Stand-in for Umeng update (outside service, not served by any registry): UpdateResponse, an update's details.
package com.umeng.update;

public class UpdateResponse {
}
