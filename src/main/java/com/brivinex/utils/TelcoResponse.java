package com.brivinex.utils;

/**
 * The telco server's reply, as Gson reads it: {"success": ..., "items": ..., "errors": ...}.
 */
public class TelcoResponse<T> {
    private boolean success;
    private T items;
    private String errors;

    public boolean isSuccess() {
        return success;
    }

    public T getItems() {
        return items;
    }

    public String getErrors() {
        return errors;
    }
}
