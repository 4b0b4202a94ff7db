package com.lanvifen.race.entity;

/**
 * Serializable through BaseEntity; all fields stay null until assigned.
 */
public class PayServiceEntity extends BaseEntity {
    public String payType; //支付类型
    public String payDec; //购买档次描述
    public String relationId; //关联id
    public String price; //购买价格
    public String proType; //课程类型
}
