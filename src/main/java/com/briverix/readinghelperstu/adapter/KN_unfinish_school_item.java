/*
 * Adapter for a ListView of Student rows, used for the unfinished list, that binds a name plus,
 * only when the url is non-empty, a play icon, a time label, a praise icon and a praise count. A
 * ViewHolder kept in each row's tag avoids repeated view lookups. getView rewrites every visible
 * property and listener, because rows are reused for other positions. Clicks on the praise icon,
 * play icon or time label are passed to the IListViewItemClick from the constructor with the
 * position, the view and its id, so a single handler can tell the three controls apart.
 */
package com.briverix.readinghelperstu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverix.readinghelperstu.R;
import com.briverix.readinghelperstu.bean.Student;
import com.briverix.readinghelperstu.config.IListViewItemClick;

import java.util.List;

/**
 * 未完成的练习的listview 所使用的adapter
 */
public class KN_unfinish_school_item extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference; the owner must notify this adapter after changing the list.
     */
    private List<Student> dataList;
    /**
     * Receives all three per-row button clicks; it must not be null, since every click calls it
     * without a check.
     */
    private IListViewItemClick iListViewItemClick;

    public KN_unfinish_school_item(IListViewItemClick iListViewItemClick, Context context, List<Student> dataList) {
        super();
        this.context = context;
        this.dataList = dataList;
        this.iListViewItemClick = iListViewItemClick;
    }

    @Override
    public int getCount() {
        // A null list is treated as zero rows.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position and follows the row, not the student.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Student student = dataList.get(position);// 对应的属性值
        View view = convertView;
        ViewHolder viewHolder;
        // Only a new row is inflated and its holder created; a reused row retrieves the holder
        // from its tag.
        if (null == convertView) {
            view = LayoutInflater.from(context).inflate(R.layout.kn_unfinish_school_item, null);
            viewHolder = new ViewHolder();
            viewHolder.kn_unfinish_item_name = (TextView) view.findViewById(R.id.kn_unfinish_item_name);
            viewHolder.kn_unfinish_item_play = (ImageView) view.findViewById(R.id.kn_unfinish_item_play);
            viewHolder.kn_unfinish_item_playtime = (TextView) view.findViewById(R.id.kn_unfinish_item_playtime);
            viewHolder.kn_unfinish_item_praise = (ImageView) view.findViewById(R.id.kn_unfinish_item_praise);
            viewHolder.kn_unfinish_item_praisenum = (TextView) view.findViewById(R.id.kn_unfinish_item_praisenum);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // New listeners on each bind capture the current position, so a recycled row reports the
        // student it now shows.
        viewHolder.kn_unfinish_item_praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iListViewItemClick.onClickItem(position, v, v.getId());
            }
        });
        viewHolder.kn_unfinish_item_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iListViewItemClick.onClickItem(position, v, v.getId());
            }
        });
        viewHolder.kn_unfinish_item_playtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iListViewItemClick.onClickItem(position, v, v.getId());
            }
        });
        viewHolder.kn_unfinish_item_name.setText(student.getName());
        // An empty url hides the four media controls with INVISIBLE, keeping the row layout
        // unchanged.
        if (student.getUrl().equals("")) {
            viewHolder.kn_unfinish_item_play.setVisibility(View.INVISIBLE);
            viewHolder.kn_unfinish_item_playtime.setVisibility(View.INVISIBLE);
            viewHolder.kn_unfinish_item_praise.setVisibility(View.INVISIBLE);
            viewHolder.kn_unfinish_item_praisenum.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.kn_unfinish_item_play.setVisibility(View.VISIBLE);
            viewHolder.kn_unfinish_item_playtime.setVisibility(View.VISIBLE);
            viewHolder.kn_unfinish_item_praise.setVisibility(View.VISIBLE);
            viewHolder.kn_unfinish_item_praisenum.setVisibility(View.VISIBLE);
            // "0" gives good_1 and anything else gives good_2, reassigned on each bind so recycled
            // rows do not keep a stale image.
            if ("0".equals(student.getFlag())) {
                viewHolder.kn_unfinish_item_praise.setImageResource(R.mipmap.good_1);
            } else {
                viewHolder.kn_unfinish_item_praise.setImageResource(R.mipmap.good_2);
            }
            // The praise icon carries its count TextView as a tag, so a handler given the icon can
            // update the number shown beside it.
            viewHolder.kn_unfinish_item_praise.setTag(viewHolder.kn_unfinish_item_praisenum);
            viewHolder.kn_unfinish_item_praisenum.setText(student.getUp());
            // Non-empty, non-"0" lengths are divided by 60, with the remainder zero-padded: "125"
            // becomes "2:05" and "59" becomes "0:59".
            if (!("".equals(student.getFileLength())) && !("0").equals(student.getFileLength())) {
                int time = Integer.parseInt(student.getFileLength());
                int fen = time / 60;
                int miao = time % 60;
                String miao1 = "";
                if (miao < 10) {
                    miao1 = "0" + miao;
                } else {
                    miao1 = "" + miao;
                }
                viewHolder.kn_unfinish_item_playtime.setText(fen + ":" + miao1);
            } else {
                // Unlike the finished-list adapter, an empty or "0" length is shown as the raw
                // string, so the label reads blank or "0" rather than "0:00".
                viewHolder.kn_unfinish_item_playtime.setText(student.getFileLength());
            }
        }
        return view;
    }

    /**
     * Holds the row's five child views, found once when the row is inflated.
     */
    private static class ViewHolder {
        private TextView kn_unfinish_item_name, kn_unfinish_item_playtime, kn_unfinish_item_praisenum;
        private ImageView kn_unfinish_item_play, kn_unfinish_item_praise;
    }
}
