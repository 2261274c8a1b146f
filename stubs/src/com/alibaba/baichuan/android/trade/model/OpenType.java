package com.alibaba.baichuan.android.trade.model;

/** Stand-in for Alibaba Baichuan's page opening mode (com.alibaba.baichuan.android.trade.model.OpenType). */
public enum OpenType {
	Auto
}
