package com.lt.plugin;

import android.content.Context;

/**
 * 用户协议，隐私政策功能
 */
public interface IAgreement extends PluginModule {
    /**
     * 显示协议弹窗
     *
     * @param listener 同意的回调
     */
    void showDialog(Context context, ResultCallback<Boolean> listener);

    /**
     * 用户协议弹窗选择后的回调
     *
     * @param yes 是否同意
     */
    void onAgreementResult(boolean yes);
}
