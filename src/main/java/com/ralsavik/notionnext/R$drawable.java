package com.ralsavik.notionnext;

/**
 * 应用图标/图片资源
 */
public abstract class R$drawable {
    /**
     * Not final: any code may reassign it; readers get the current value.
     */
    public static int ic_user = 2131165366;
}
