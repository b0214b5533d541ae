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
 * 拓展练习未完成列表的adapter
 */
public class KW_unfinish_adapter extends BaseAdapter {

    private Context context;
    private List<StuWork> dataList;

    public KW_unfinish_adapter(Context context, List<StuWork> dataList) {
        super();
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StuWork stuWork = dataList.get(position);
        View view = convertView;
        ViewHolder viewHolder;
        if (null == convertView) {
            view = LayoutInflater.from(context).inflate(R.layout.work_unfinish_item, null);
            viewHolder = new ViewHolder();
            viewHolder.work_item_title = (TextView) view.findViewById(R.id.work_item_title);
            viewHolder.work_item_time = (TextView) view.findViewById(R.id.work_item_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.work_item_title.setText(stuWork.getWorktitle());
        viewHolder.work_item_time.setText(stuWork.getTimestamp());
        return view;
    }

    private static class ViewHolder {
        private TextView work_item_title, work_item_time;
    }
}
