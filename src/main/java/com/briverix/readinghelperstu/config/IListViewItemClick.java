/*
 * Callback for list item clicks, passing the position, the clicked view and an id.
 */
package com.briverix.readinghelperstu.config;

import android.view.View;

public interface IListViewItemClick {
	/**
	 * 元素点击
	 * @param position
	 */
	void onClickItem(int position, View v, int id);
}
