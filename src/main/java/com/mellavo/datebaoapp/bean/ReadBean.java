/*
 * Wraps a response made of an int code, a message and a ReadBeanData. ReadBeanData holds the
 * comment count, the praise text and an int canPraise.
 */
package com.mellavo.datebaoapp.bean;

import java.io.Serializable;

public class ReadBean implements Serializable{
    /**
     * A fixed id keeps serialized instances readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -1025780130971430512L;

    private int code;
    private ReadBeanData data;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ReadBeanData getData() {
        return data;
    }

    public void setData(ReadBeanData data) {
        this.data = data;
    }

    /**
     * Non-static inner class: each instance keeps a hidden reference to its ReadBean, so
     * serializing one alone also writes the enclosing ReadBean.
     */
    public class ReadBeanData implements Serializable{
        private static final long serialVersionUID = -8494414575874822545L;

        private int commentCount;
        private String praise;
        private int canPraise;

        public int getCommentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }

        public String getPraise() {
            return praise;
        }

        public void setPraise(String praise) {
            this.praise = praise;
        }

        public int getCanPraise() {
            return canPraise;
        }

        public void setCanPraise(int canPraise) {
            this.canPraise = canPraise;
        }

        @Override
        public String toString() {
            // For example, 3 comments, praise "12" and canPraise 1 give "3==s12==1".
            return commentCount + "==s" + praise + "==" + canPraise;
        }
    }
}
