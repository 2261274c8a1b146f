package com.alibaba.baichuan.android.trade.model;

/** Stand-in for Alibaba Baichuan's page display settings (com.alibaba.baichuan.android.trade.model.AlibcShowParams). */
public class AlibcShowParams {

	public AlibcShowParams(OpenType openType, boolean isClose) {
	}
}
