/*
 * Describes one list item: string fields for the discount, counts, ids and link target, plus
 * nested display and base objects. These carry the image URL, the product name and the current
 * price. RecyclerAdapter reads discount, product_display and product_base from each item to draw
 * its card.
 */
package com.mellavo.datebaoapp.bean;

import java.io.Serializable;

public class HomePindanBeanItem implements Serializable {
    /**
     * Text holding a fraction; RecyclerAdapter multiplies it by 10 to show tenths.
     */
    private String discount;
    private String group_num;
    private String id;
    private String linkto;
    private String people_num;
    private String product_id;
    private String virtual_num;
    /**
     * Both nested types implement Serializable, so the whole item serializes together.
     * RecyclerAdapter needs both to be non-null to bind the item.
     */
    private HomePindanBeanItemProductDisplay product_display;
    private HomePindanBeanProductBase product_base;

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getGroup_num() {
        return group_num;
    }

    public void setGroup_num(String group_num) {
        this.group_num = group_num;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLinkto() {
        return linkto;
    }

    public void setLinkto(String linkto) {
        this.linkto = linkto;
    }

    public String getPeople_num() {
        return people_num;
    }

    public void setPeople_num(String people_num) {
        this.people_num = people_num;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getVirtual_num() {
        return virtual_num;
    }

    public void setVirtual_num(String virtual_num) {
        this.virtual_num = virtual_num;
    }

    public HomePindanBeanItemProductDisplay getProduct_display() {
        return product_display;
    }

    public void setProduct_display(
            HomePindanBeanItemProductDisplay product_display) {
        this.product_display = product_display;
    }

    public HomePindanBeanProductBase getProduct_base() {
        return product_base;
    }

    public void setProduct_base(
            HomePindanBeanProductBase product_base) {
        this.product_base = product_base;
    }

    @Override
    public String toString() {

        // Joins the fields with "==" in this order; a null part prints as "null".
        return product_id + "==" + discount + "==" + product_display + "==" + product_base + "==" + linkto;
    }
}
