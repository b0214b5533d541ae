package com.briverix.readinghelperstu.adapter;

import android.content.Context;

import com.briverix.readinghelperstu.bean.StuWork;

import java.util.List;

/**
 * 拓展练习未完成列表的adapter: its rows are those of the textbook list.
 */
public class KW_unfinish_adapter extends KN_unfinish_adapter {

    public KW_unfinish_adapter(Context context, List<StuWork> dataList) {
        super(context, dataList);
    }
}
