package com.ralsavik.notionnext;

/**
 * 动画资源
 */
public abstract class R$anim {
    /**
     * Not final, so these cannot serve as switch case labels.
     */
    public static int slide_in_left = 2130772012;
    public static int slide_in_right = 2130772013;
    public static int slide_out_left = 2130772014;
    public static int slide_out_right = 2130772015;
}
