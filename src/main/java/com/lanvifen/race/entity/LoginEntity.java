/*
 * Cached login record: uid, token, account and password default to empty strings rather than null,
 * while the nested binding result stays null until assigned.
 */
package com.lanvifen.race.entity;

import java.io.Serializable;

/**
 * 存缓存的实体类，包含用户登录基本信息
 */
public class LoginEntity implements Serializable {
    public String uid = "";
    public String token = "";
    public String account = "";
    public String password = "";
    public BindResultBean bind_result; //绑定学生账号结果

    public static class BindResultBean {
        public int intent; //登录后的处理方式
        public boolean data; //是否已绑定标记
        public String error_msg = "";
    }
}
