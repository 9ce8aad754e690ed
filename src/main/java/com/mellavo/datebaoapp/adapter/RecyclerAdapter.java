/*
 * Binds HomePindanBeanItem entries to home_recycler_item cards in a RecyclerView.
 * onCreateViewHolder inflates a card, keeps its four views and strikes through the original-price
 * text. onBindViewHolder fills the image, name, discount and price for a position. The discount
 * arrives as a fraction string and is shown in tenths with the 折 suffix. Clicks go to an
 * OnItemClickLitener.
 */
package com.mellavo.datebaoapp.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellavo.datebaoapp.R;
import com.mellavo.datebaoapp.bean.HomePindanBeanItem;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
    private Context context;
    private List<HomePindanBeanItem> list;


    private LayoutInflater mInflater;

    /**
     * Set this before rows are bound; rows bound earlier get a listener only when they are bound
     * again.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    private OnItemClickLitener mOnItemClickLitener;

    public RecyclerAdapter(Context context, List<HomePindanBeanItem> list) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.list = list;


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating against parent without attaching it keeps the card's layout params and leaves
        // attaching to RecyclerView.
        View view = mInflater.inflate(R.layout.home_recycler_item, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.img = (ImageView) view
                .findViewById(R.id.home_recycler_item_img);
        holder.name = (TextView) view
                .findViewById(R.id.home_recycler_item_name);
        holder.dazhe = (TextView) view
                .findViewById(R.id.home_recycler_item_dazhe);
        holder.yuanjia = (TextView) view
                .findViewById(R.id.home_recycler_item_yuanjia);
        // Done once per created holder, since a recycled holder keeps its paint flags.
        holder.yuanjia.getPaint().setFlags(
                Paint.STRIKE_THRU_TEXT_FLAG);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        String url = list.get(position).getProduct_display().getList_img_url();
        Glide.with(context).load(url).into(holder.img);
        holder.name.setText(list.get(position).getProduct_base()
                .getLocal_product_name());
        String dazhe = list.get(position).getDiscount();
        // Turns the fraction into tenths, so "0.8" gives 8.0, shown as "8.0折". A null or
        // non-numeric discount makes this throw.
        float dazheF = Float.valueOf(dazhe) * 10.0F;
        Log.e("long", String.valueOf(dazheF));

        holder.dazhe.setText(dazheF + "折");
        holder.yuanjia.setText("原价："
                + "\u00A5"
                + list.get(position).getProduct_base()
                .getCurrent_price());
        //如果设置了回调，则设置点击事件
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time, which can go stale if items move
                    // without being bound again.
                    mOnItemClickLitener.onItemClick(holder.itemView, position);
                }

            });
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView img;
        TextView name;
        TextView dazhe;
        TextView yuanjia;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
