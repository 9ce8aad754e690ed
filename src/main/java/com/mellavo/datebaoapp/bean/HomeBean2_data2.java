/*
 * Holds the currentmain list of HomeBean2_item entries; the getter returns the stored list itself.
 */
package com.mellavo.datebaoapp.bean;

import java.util.ArrayList;

public class HomeBean2_data2 {
    private ArrayList<HomeBean2_item> currentmain;

    public ArrayList<HomeBean2_item> getCurrentmain() {
        return currentmain;
    }

    public void setCurrentmain(ArrayList<HomeBean2_item> currentmain) {
        this.currentmain = currentmain;
    }
}
