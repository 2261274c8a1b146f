package com.alibaba.baichuan.android.trade.model;

/** Stand-in for Alibaba Baichuan's trade outcome (com.alibaba.baichuan.android.trade.model.TradeResult). */
public class TradeResult {

	public ResultType resultType;
}
