/*
 * Models a response envelope made of an int code, a message and a list of groups. Each Items group
 * has a name, a description, an icon URL and its own list of Item products. All three classes are
 * Serializable. Items and Item are inner, non-static classes, so every instance holds a reference
 * to its enclosing FreePageBean, and serializing one also writes that enclosing object.
 */
package com.mellavo.datebaoapp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding or removing
 * fields changes it, and data written before the change can then no longer be read back.
 */
public class FreePageBean implements Serializable {

    /**
     * Stays 0 unless set.
     */
    private int code;
    /**
     * Holds the groups in order; it is null until set, so callers check it before iterating.
     */
    private List<Items> data;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<Items> getData() {
        return data;
    }

    public void setData(List<Items> data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Because this is an inner class, creating one needs an enclosing FreePageBean instance.
     */
    public class Items implements Serializable {

        private List<Item> data;
        private String desc;
        private String ico_url;
        private String name;

        public List<Item> getData() {
            return data;
        }

        /**
         * Stores the given list reference as it is, without copying it.
         */
        public void setData(List<Item> data) {
            this.data = data;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getIco_url() {
            return ico_url;
        }

        public void setIco_url(String ico_url) {
            this.ico_url = ico_url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Inner class like Items; it holds one product's fields, mostly as strings.
     */
    public class Item implements Serializable {

        private String age_limit;
        private String img_url;
        private String category;
        private String company_short_name;
        private String id;
        /**
         * Unlike the other product fields this is an int, so it reads 0 when never set.
         */
        private int is_get;
        /**
         * The getter and setter hand this array over by reference, so changes made through either
         * one show up in the bean.
         */
        private String[] liability;
        private String local_plan_name;
        private String local_product_name;
        private String logo_url;
        /**
         * Amounts and prices are kept as text, so callers must parse them before doing any
         * arithmetic.
         */
        private String max_buy_amount;
        private String original_price;
        private String period;
        private String product_label;
        private String product_sales_volume;

        public String getAge_limit() {
            return age_limit;
        }

        public void setAge_limit(String age_limit) {
            this.age_limit = age_limit;
        }

        public String getImg_url() {
            return img_url;
        }

        public void setImg_url(String img_url) {
            this.img_url = img_url;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getCompany_short_name() {
            return company_short_name;
        }

        public void setCompany_short_name(String company_short_name) {
            this.company_short_name = company_short_name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getIs_get() {
            return is_get;
        }

        public void setIs_get(int is_get) {
            this.is_get = is_get;
        }

        public String[] getLiability() {
            return liability;
        }

        public void setLiability(String[] liability) {
            this.liability = liability;
        }

        public String getLocal_plan_name() {
            return local_plan_name;
        }

        public void setLocal_plan_name(String local_plan_name) {
            this.local_plan_name = local_plan_name;
        }

        public String getLocal_product_name() {
            return local_product_name;
        }

        public void setLocal_product_name(String local_product_name) {
            this.local_product_name = local_product_name;
        }

        public String getLogo_url() {
            return logo_url;
        }

        public void setLogo_url(String logo_url) {
            this.logo_url = logo_url;
        }

        public String getMax_buy_amount() {
            return max_buy_amount;
        }

        public void setMax_buy_amount(String max_buy_amount) {
            this.max_buy_amount = max_buy_amount;
        }

        public String getOriginal_price() {
            return original_price;
        }

        public void setOriginal_price(String original_price) {
            this.original_price = original_price;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public String getProduct_label() {
            return product_label;
        }

        public void setProduct_label(String product_label) {
            this.product_label = product_label;
        }

        public String getProduct_sales_volume() {
            return product_sales_volume;
        }

        public void setProduct_sales_volume(String product_sales_volume) {
            this.product_sales_volume = product_sales_volume;
        }
    }

}
