/*
 * Holds an item's list image URL, which RecyclerAdapter loads into each card through Glide.
 */
package com.mellavo.datebaoapp.bean;

import java.io.Serializable;

public class HomePindanBeanItemProductDisplay implements Serializable {
    private String list_img_url;

    public String getList_img_url() {
        return list_img_url;
    }

    public void setList_img_url(String list_img_url) {
        this.list_img_url = list_img_url;
    }
}
