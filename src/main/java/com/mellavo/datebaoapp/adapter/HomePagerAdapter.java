/*
 * Feeds a ViewPager a carousel of HomeBean banners that never reaches an end. getCount reports
 * Integer.MAX_VALUE, and instantiateItem folds each page index back onto the bean list, inflates
 * item_viewpager, fills the image, title and description, and adds the page to the container.
 * Tapping a page logs a "viewpager" analytics event and opens WebViewActivity with that bean's
 * url. Each page view is kept in list from instantiateItem until destroyItem removes it.
 */
package com.mellavo.datebaoapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellavo.datebaoapp.R;
import com.mellavo.datebaoapp.WebViewActivity;
import com.mellavo.datebaoapp.bean.HomeBean;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HomePagerAdapter extends PagerAdapter {
    private List<HomeBean> beans;
    private List<View> list;
    private Context context;
    /**
     * Holds the page inflated most recently; each instantiateItem call overwrites it.
     */
    private View view;

    public HomePagerAdapter(Context context, List<HomeBean> beans) {
        this.context = context;
        this.beans = beans;
       list=new ArrayList<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        list.remove(object);
    }

    @Override
    public int getCount() {
        // Returns a huge count so the user can keep swiping without reaching an end. The modulo in
        // instantiateItem handles the real length of the bean list.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // map the virtually endless page index onto the bean list
        position = position % beans.size();
        // Handles a negative remainder: with 3 beans, -1 % 3 is -1, which becomes 2. An empty bean
        // list makes the modulo above throw.
        if (position < 0) {
            position = beans.size() + position;
        }
        view = LayoutInflater.from(context).inflate(R.layout.item_viewpager,
                null);
        ImageView img = (ImageView) view
                .findViewById(R.id.item_viewpager_img);
        TextView title = (TextView) view
                .findViewById(R.id.item_viewpager_title);
        TextView desc = (TextView) view
                .findViewById(R.id.item_viewpager_desc);
        String urlImg = beans.get(position).getImg_url();
        final String url = beans.get(position).getUrl();
        String str = beans.get(position).getTitle();
        String dec = beans.get(position).getDesc();
        Glide.with(context).load(urlImg).into(img);
        title.setText(str);
        desc.setText(dec);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context,"viewpager");
                Intent intent = new Intent(context, WebViewActivity.class);
                // The target address is passed as the "url" extra.
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        });

        list.add(view);
        container.addView(view);
        return view;
    }
}
