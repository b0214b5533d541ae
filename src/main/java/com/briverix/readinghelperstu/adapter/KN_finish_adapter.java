package com.briverix.readinghelperstu.adapter;

import android.content.Context;

import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.bean.StuWork;

import java.util.List;

/**
 * 课本练习已完成列表的adapter: the unfinished list's rows, with the praise count.
 */
public class KN_finish_adapter extends KN_unfinish_adapter {

    public KN_finish_adapter(Context context, List<StuWork> dataList) {
        super(context, dataList, R.layout.work_finish_item);
    }
}
