/*
 * Feeds a ListView with one row per StuWork, inflating either the unfinished-row layout or a
 * layout given by a subclass, and recycling rows through a ViewHolder stored as the row's tag.
 * getView always binds the title and timestamp, and binds the praise count only when the inflated
 * layout has a work_item_up view. That check is what lets the finished lists reuse this class with
 * a different layout.
 */
package com.briverix.readinghelperstu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.bean.StuWork;

import java.util.List;

/**
 * 课本练习未完成列表的adapter; the finished list's adapter uses it with the row layout that also
 * shows the praise count.
 */
public class KN_unfinish_adapter extends BaseAdapter {

    private Context context;
    private List<StuWork> dataList;
    /**
     * Layout resource inflated for each new row; the public constructor fixes it to the
     * unfinished-row layout.
     */
    private int rowLayout;

    public KN_unfinish_adapter(Context context, List<StuWork> dataList) {
        this(context, dataList, R.layout.work_unfinish_item);
    }

    protected KN_unfinish_adapter(Context context, List<StuWork> dataList, int rowLayout) {
        super();
        this.context = context;
        this.dataList = dataList;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown; getItem and getView still assume a
        // non-null list.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StuWork stuWork = dataList.get(position);
        View view = convertView;
        ViewHolder viewHolder;
        if (null == convertView) {
            view = LayoutInflater.from(context).inflate(rowLayout, null);
            viewHolder = new ViewHolder();
            viewHolder.work_item_title = (TextView) view.findViewById(R.id.work_item_title);
            viewHolder.work_item_time = (TextView) view.findViewById(R.id.work_item_time);
            // Only the finished rows have a praise count.
            viewHolder.work_item_up = (TextView) view.findViewById(R.id.work_item_up);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.work_item_title.setText(stuWork.getWorktitle());
        viewHolder.work_item_time.setText(stuWork.getTimestamp());
        // findViewById gives null when the layout has no praise view, so this check keeps the
        // unfinished layout working.
        if (viewHolder.work_item_up != null) {
            viewHolder.work_item_up.setText(stuWork.getUp());
        }
        return view;
    }

    private static class ViewHolder {
        private TextView work_item_title, work_item_time, work_item_up;
    }
}
