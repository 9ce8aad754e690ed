/*
 * Shows a list of FindBeanDataItem entries in a ListView. getView inflates find_list_item only
 * when no row is recycled, keeps its five child views in a ViewHolder stored as the row's tag,
 * then fills the image through Glide, the title, the first keyword, the praise text and the
 * comment count. updateView refreshes a single row that is already on screen by reading that tag
 * and calling setData. setList only swaps the backing list, so the caller must call
 * notifyDataSetChanged afterwards.
 */
package com.mellavo.datebaoapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellavo.datebaoapp.R;
import com.mellavo.datebaoapp.bean.FindBeanDataItem;

import java.util.List;

public class FindAdapter extends BaseAdapter {
    private Context context;
    private List<FindBeanDataItem> list;
    /**
     * Shared scratch reference that each getView call overwrites; it only points at the holder of
     * the row being bound.
     */
    private ViewHolder holder;

    public FindAdapter(List<FindBeanDataItem> list, Context context) {
        this.list = list;
        this.context = context;
    }



    public void setList(List<FindBeanDataItem> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids stay stable only while the list order does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled convertView already carries the holder built here as its tag, which avoids
        // repeating findViewById on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.find_list_item, null);

            holder.icon = (ImageView) convertView
                    .findViewById(R.id.find_list_item_img);
            holder.title = (TextView) convertView
                    .findViewById(R.id.find_list_item_line_txt_1);
            holder.tag = (TextView) convertView
                    .findViewById(R.id.find_list_item_line_txt_2);
            holder.zan = (TextView) convertView.findViewById(R.id.find_list_item_dianzan);
            holder.pinglun = (TextView) convertView.findViewById(R.id.find_list_item_pinglun);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String url = list.get(position).getImg();
        String title = list.get(position).getTitle();
        // Each item needs at least one keyword; only the first one is shown.
        String tag = list.get(position).getKeywords()[0];
        int pinglun = list.get(position).getCommentCount();
        String zan = list.get(position).getPraise();
        Glide.with(context).load(url).into(holder.icon);
        holder.title.setText(title);
        holder.zan.setText(zan);
        // The int is turned into a String because setText(int) would treat it as a resource id.
        holder.pinglun.setText(String.valueOf(pinglun));
        holder.tag.setText(tag);


        return convertView;
    }

    /**
     * Rebinds the image, title, praise and comment count for one position. Unlike getView it
     * leaves the tag text alone and puts the item id in front of the title, so id "7" and title
     * "Tips" give "7Tips".
     */
    public void setData(ViewHolder holder, int position) {
        FindBeanDataItem findBean = list.get(position);
        String url = list.get(position).getImg();
        String title = list.get(position).getTitle();
        String tag = list.get(position).getKeywords()[0];
        int pinglun = list.get(position).getCommentCount();
        String zan = list.get(position).getPraise();
        Glide.with(context).load(url).into(holder.icon);
        holder.title.setText(list.get(position).getId() + title);
        holder.zan.setText(zan);
        holder.pinglun.setText(String.valueOf(pinglun));

    }

    public void updateView(View view, int position) {
        if (view != null) {
            // The view must have been built by getView so that its tag is a ViewHolder.
            ViewHolder holer = (ViewHolder) view.getTag();
            holer.icon = (ImageView) view.findViewById(R.id.find_list_item_img);
            holer.title = (TextView) view
                    .findViewById(R.id.find_list_item_line_txt_1);
            holer.zan = (TextView) view.findViewById(R.id.find_list_item_dianzan);
            holer.pinglun = (TextView) view.findViewById(R.id.find_list_item_pinglun);

            setData(holer, position);

        }

    }


    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView tag;
        TextView zan;
        TextView pinglun;

    }
}
