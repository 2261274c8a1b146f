package com.alibaba.baichuan.android.trade.page;

/** Stand-in for Alibaba Baichuan's common page type (com.alibaba.baichuan.android.trade.page.AlibcBasePage). */
public abstract class AlibcBasePage {
}
