package com.alibaba.baichuan.android.trade.model;

/** Stand-in for Alibaba Baichuan's trade outcome kinds (com.alibaba.baichuan.android.trade.model.ResultType): added to cart, paid. */
public enum ResultType {
	TYPECART, TYPEPAY
}
