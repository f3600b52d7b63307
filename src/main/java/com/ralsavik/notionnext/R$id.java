package com.ralsavik.notionnext;

/**
 * 控件 ID
 */
public abstract class R$id {
    // ====== 主界面 ======
    public static int mainWebView = 2131230982;          // 主 WebView
    /**
     * Values follow alphabetical order of the names, not listing order: bottom_navigation
     * (2131230816) sits below mainWebView (2131230982).
     */
    public static int bottom_navigation = 2131230816;    // 底部导航栏

    // ====== 文章详情页 ======
    public static int detailWebView = 2131230881;        // 文章详情 WebView
    /**
     * Distinct from the shared progressBar value, 2131231098; each progress bar has its own ID.
     */
    public static int detailProgressBar = 2131230880;    // 详情页进度条

    // ====== 用户中心 ======
    public static int ivAvatar = 2131230961;             // 头像
    public static int tvNickname = 2131231221;           // 昵称
    public static int tvEmail = 2131231220;              // 邮箱
    public static int tvScore = 2131231222;              // 积分
    public static int tvCheckInStatus = 2131231219;      // 签到状态
    /**
     * The layout containers run 2131230966 to 2131230971 in name order, from layoutAccount to
     * layoutNotification.
     */
    public static int layoutCheckIn = 2131230969;        // 签到布局容器
    public static int layoutAccount = 2131230966;        // 账号管理布局容器
    public static int layoutNotification = 2131230971;   // 通知设置布局容器
    public static int layoutAutostart = 2131230967;      // 自启动管理布局容器
    public static int layoutBattery = 2131230968;        // 电池优化布局容器
    public static int layoutCheckUpdate = 2131230970;    // 版本更新布局容器
    public static int btnLogout = 2131230822;            // 退出登录按钮
    public static int btnGoLogin = 2131230821;           // 去登录按钮
    public static int cardLoginTip = 2131230828;         // 登录提示卡片

    // ====== 登录/Onboarding ======
    public static int btnStart = 2131230823;             // 开始使用按钮

    // ====== 权限开关 ======
    public static int cbNotification = 2131230832;       // 通知权限开关
    /**
     * Not final, so none of these can be used as switch case labels.
     */
    public static int cbAutostart = 2131230830;          // 自启动权限开关
    public static int cbBattery = 2131230831;            // 电池优化开关

    // ====== 导航菜单 ======
    public static int nav_home = 2131231043;             // 首页
    public static int nav_category = 2131231042;         // 分类
    public static int nav_user_center = 2131231044;      // 我的

    // ====== 通用 ======
    public static int progressBar = 2131231098;          // 进度条
}
