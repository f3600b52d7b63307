package com.ralsavik.notionnext;

public final class R {
    /**
     * 动画资源
     */
    public static final class anim {
        /**
         * Not final, so these cannot serve as switch case labels.
         * Type 0x02, not 0x01 (was 2130772012..15): aapt v1 stops with "First type is not attr!"
         * unless attr holds type 0x01, so anim moved to 0x7f02002c..0x7f02002f.
         */
        public static int slide_in_left = 2130837548;
        public static int slide_in_right = 2130837549;
        public static int slide_out_left = 2130837550;
        public static int slide_out_right = 2130837551;
    }
    /**
     * 应用图标/图片资源
     */
    public static final class drawable {
        /**
         * Not final: any code may reassign it; readers get the current value.
         */
        public static int ic_user = 2131165366;
    }
    /**
     * 控件 ID
     */
    public static final class id {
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
    /**
     * 布局资源
     */
    public static final class layout {
        /**
         * Values rise by name: activity_onboarding, listed last, takes 2131427357.
         */
        public static int activity_main = 2131427356;         // 主界面布局
        public static int activity_post_detail = 2131427358;  // 文章详情布局
        public static int activity_user_center = 2131427359;  // 用户中心布局
        public static int activity_onboarding = 2131427357;   // 引导页布局
    }
}
