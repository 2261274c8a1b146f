/*
 * Receives AlibcTrade results for shop pages: a success is sorted into cart-add, payment or other,
 * but no branch acts, and failures are ignored.
 */
package cn.jaldator.music.shop;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.ResultType;
import com.alibaba.baichuan.android.trade.model.TradeResult;

public class TradeCallback implements AlibcTradeCallback {
    @Override
    public void onTradeSuccess(TradeResult tradeResult) {
        //加购成功
        if (tradeResult.resultType.equals(ResultType.TYPECART)){

        }
        //支付成功
        else if (tradeResult.resultType.equals(ResultType.TYPEPAY)){


        }else {

        }
    }

    @Override
    public void onFailure(int code, String msg) {
    }

}
