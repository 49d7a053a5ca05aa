/*
 * Maps numeric result codes to fixed message strings through a static SparseArray that is filled
 * once when the class loads. MessageText holds the strings, and each code in the static block
 * points to one of them. Callers look up a code with get, which returns null for a code that is
 * not listed. Every constant in MessageText except SUCCESS's neighbors is mapped, and no two codes
 * share a string.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.util.SparseArray;

public class ResultModel {
    public interface MessageText {
        public static final String SUCCESS = "success";
        public static final String ERROR = "error";
        public static final String AUTHENTICATION_FAIL = "token authentication fail";
        public static final String OTHER = "unknown status from cfs";
        public static final String TOKEN_IS_INVALIDATE = "token is invalidate";
        public static final String IO_EXCEPTION = "io exception";
        public static final String TUNNEL_CONNECTION_ERROR = "tunnel connection error";
        public static final String ACCOUNTNAMEERROR = "account name is not matching";
        public static final String USERCANCEL = "login canceled";
        public static final String ASUSACCOUNTHELPER_MSERVICE_NULL = "AsusAccountHelper mService is null";
        public static final String ASUSACCOUNTHELPER_EXCEPTION = "AsusAccountHelper cmd has exception";
        public static final String BAD_REQUEST = "bad request";
    }

    /**
     * Public, static and mutable, so any caller can add or replace entries; for example get(2)
     * gives "token authentication fail" and get(3) gives null.
     */
    public static SparseArray<String> sHashMapResult = new SparseArray<String>();
    static{
        // Insertion order does not matter, because SparseArray keeps its keys sorted.
        sHashMapResult.put(802, MessageText.OTHER);
        sHashMapResult.put(1,MessageText.SUCCESS);
        sHashMapResult.put(-1,MessageText.ERROR);
        sHashMapResult.put(2,MessageText.AUTHENTICATION_FAIL);
        sHashMapResult.put(803,MessageText.USERCANCEL);
        sHashMapResult.put(801,MessageText.ACCOUNTNAMEERROR);
        sHashMapResult.put(4,MessageText.TOKEN_IS_INVALIDATE);
        sHashMapResult.put(8001,MessageText.ASUSACCOUNTHELPER_MSERVICE_NULL);
        sHashMapResult.put(8002,MessageText.ASUSACCOUNTHELPER_EXCEPTION);
        sHashMapResult.put(5,MessageText.BAD_REQUEST);
        sHashMapResult.put(6005,MessageText.TUNNEL_CONNECTION_ERROR);
        sHashMapResult.put(206,MessageText.IO_EXCEPTION);

    };
}
