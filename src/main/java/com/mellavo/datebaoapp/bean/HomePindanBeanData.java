/*
 * Holds one page of HomePindanBeanItem entries together with its page number, page size and a
 * topLinkto string.
 */
package com.mellavo.datebaoapp.bean;

import java.io.Serializable;
import java.util.List;

public class HomePindanBeanData implements Serializable {
    private int page;
    private int pageSize;
    private String topLinkto;
    private List<HomePindanBeanItem> list;

    public String getTopLinkto() {
        return topLinkto;
    }

    public void setTopLinkto(String topLinkto) {
        this.topLinkto = topLinkto;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<HomePindanBeanItem> getList() {
        return list;
    }

    public void setList(List<HomePindanBeanItem> list) {
        this.list = list;
    }
    @Override
    public String toString() {

        // Needs a non-null list. It gives topLinkto, then "==", then the list's own toString.
        return topLinkto + "==" + list.toString();
    }
}
