/*
 * Holds a product's name and current price as strings; RecyclerAdapter shows the price struck
 * through after 原价.
 */
package com.mellavo.datebaoapp.bean;

import java.io.Serializable;

public class HomePindanBeanProductBase implements Serializable {
    private String local_product_name;
    private String current_price;

    public String getLocal_product_name() {
        return local_product_name;
    }

    public void setLocal_product_name(String local_product_name) {
        this.local_product_name = local_product_name;
    }

    public String getCurrent_price() {
        return current_price;
    }

    public void setCurrent_price(String current_price) {
        this.current_price = current_price;
    }
    @Override
    public String toString() {

        // Uses no separator, so name "Plan" and price "99" give "Plan99".
        return local_product_name + current_price;
    }
}
