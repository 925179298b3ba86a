/*
 * Checked exception that keeps a message together with its underlying cause.
 */
package com.alibaba.tesla.user.exceptions;

/**
 * buc 查询用户异常
 */
public class QueryUserException extends Exception {

    public QueryUserException(String msg, Throwable e) {
        super(msg, e);
    }

}
