package com.sydedex.sdk.callback;

import com.sydedex.sdk.bean.ResultItem;

public interface HttpRequsetCallback {
	/**
	 * request success return result
	 * 
	 * @param what
	 *            request what
	 * @param result
	 *            request response result
	 */
	void onSuccess(int what, ResultItem result);

	void onError(int what, String errMsg);
}
