/*
 * Plain public-field holders: the outer class for the set request, GetDataReq for the get request.
 */
package com.lanvifen.ekwplugins.data;

/**
 * H5 本地缓存请求：setLocalCache / getLocalCache
 */
public class EkwH5CacheReqData {
    public String type;
    public String key;
    public String value;
    public boolean cover;
    public boolean persistent;

    public static class GetDataReq {
        public String type;
        public String key;
        public String callBack;
    }
}
