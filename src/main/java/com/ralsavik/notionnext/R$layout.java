package com.ralsavik.notionnext;

/**
 * 布局资源
 */
public abstract class R$layout {
    /**
     * Values rise by name: activity_onboarding, listed last, takes 2131427357.
     */
    public static int activity_main = 2131427356;         // 主界面布局
    public static int activity_post_detail = 2131427358;  // 文章详情布局
    public static int activity_user_center = 2131427359;  // 用户中心布局
    public static int activity_onboarding = 2131427357;   // 引导页布局
}
