/*
 * Adapter for the finished-practice ListView that turns each Student into a row with a name and,
 * for a non-empty url, play and praise controls with a time label and praise count. Each row
 * stores a ViewHolder as its tag so reused rows skip findViewById. Each getView call rebinds text,
 * images, visibility and three click listeners so that nothing leaks between positions. Clicks on
 * the praise icon, time label or play icon are reported to the IListViewItemClick passed in, with
 * the position, the view and its id.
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
 * 已完成的练习的listview 所使用的adapter
 */
public class KW_finish_school_item extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself, not a copy; changes to it show up only after notifyDataSetChanged.
     */
    private List<Student> dataList;
    /**
     * Target of every per-row click; it is invoked without a null check.
     */
    private IListViewItemClick iListViewItemClick;


    public KW_finish_school_item(IListViewItemClick iListViewItemClick, Context context, List<Student> dataList) {
        super();
        this.context = context;
        this.dataList = dataList;
        this.iListViewItemClick = iListViewItemClick;
    }

    @Override
    public int getCount() {
        // Returns zero for a null list, so no row is requested.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Student student = dataList.get(position);// 对应的属性值
        View view = convertView;
        ViewHolder viewHolder;
        // A new row is inflated once and its holder attached as the tag; a recycled row reads the
        // holder back.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.kw_finish_school_item, null);
            viewHolder = new ViewHolder();
            viewHolder.kw_finish_item_name = (TextView) view.findViewById(R.id.kw_finish_item_name);
            viewHolder.kw_finish_item_play = (ImageView) view.findViewById(R.id.kw_finish_item_play);
            viewHolder.kw_finish_item_playtime = (TextView) view.findViewById(R.id.kw_finish_item_playtime);
            viewHolder.kw_finish_item_praise = (ImageView) view.findViewById(R.id.kw_finish_item_praise);
            viewHolder.kw_finish_item_praisenum = (TextView) view.findViewById(R.id.kw_finish_item_praisenum);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Listeners are replaced on each bind since each captures position, which would otherwise
        // be wrong for a reused row.
        viewHolder.kw_finish_item_praise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iListViewItemClick.onClickItem(position,v,v.getId());
            }
        });
        viewHolder.kw_finish_item_playtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iListViewItemClick.onClickItem(position,v,v.getId());
            }
        });
        viewHolder.kw_finish_item_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iListViewItemClick.onClickItem(position,v,v.getId());
            }
        });

        viewHolder.kw_finish_item_name.setText(student.getName());
        // An empty url makes the four media controls INVISIBLE, so they keep their space but
        // cannot be tapped.
        if (student.getUrl().equals("")){
            viewHolder.kw_finish_item_play.setVisibility(View.INVISIBLE);
            viewHolder.kw_finish_item_playtime.setVisibility(View.INVISIBLE);
            viewHolder.kw_finish_item_praise.setVisibility(View.INVISIBLE);
            viewHolder.kw_finish_item_praisenum.setVisibility(View.INVISIBLE);
        }else{
            viewHolder.kw_finish_item_play.setVisibility(View.VISIBLE);
            viewHolder.kw_finish_item_playtime.setVisibility(View.VISIBLE);
            viewHolder.kw_finish_item_praise.setVisibility(View.VISIBLE);
            viewHolder.kw_finish_item_praisenum.setVisibility(View.VISIBLE);
            // "0" picks good_1 and any other value picks good_2, reset every time because reused
            // rows keep the last image.
            if ("0".equals(student.getFlag())){
                viewHolder.kw_finish_item_praise.setImageResource(R.mipmap.good_1);
            }else{
                viewHolder.kw_finish_item_praise.setImageResource(R.mipmap.good_2);
            }

            // Links the praise icon to its count view, so a click handler holding the icon can
            // reach the count through getTag.
            viewHolder.kw_finish_item_praise.setTag(viewHolder.kw_finish_item_praisenum);
            viewHolder.kw_finish_item_praisenum.setText(student.getUp());
            // The length is divided by 60 and the remainder padded to two digits, so "90" reads
            // "1:30" and "7" reads "0:07".
            if(!("".equals(student.getFileLength())) && !("0").equals(student.getFileLength())) {
                int time = Integer.parseInt(student.getFileLength());
                int fen = time / 60;
                int miao = time % 60;
                String miao1 = "";
                if (miao < 10) {
                    miao1 = "0" + miao;
                } else {
                    miao1 = "" + miao;
                }
                viewHolder.kw_finish_item_playtime.setText(fen + ":" + miao1);
            }else{
                // An empty or "0" length is written as is, leaving the label blank or showing "0".
                viewHolder.kw_finish_item_playtime.setText(student.getFileLength());
            }

        }
        return view;
    }

    /**
     * Keeps the five child views of one inflated row.
     */
    private static class ViewHolder {
        TextView kw_finish_item_name,kw_finish_item_playtime,kw_finish_item_praisenum;
        ImageView kw_finish_item_play,kw_finish_item_praise;
    }

}
