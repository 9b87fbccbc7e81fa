/*
 * Process-wide print and device settings kept as mutable static fields, with defaults set at class
 * load and readable or changeable from any code.
 */
package com.raldebex.xuning;

public class AppStart {

    public static int nPrintCount = 1;//打印数量
    public static int nPrintWidth = 384;//打印宽度
    public static int nCompressMethod = 0;//压缩模式
    public static int nPrintContent = 1;//打印内容

    public static boolean bCutter = false;//是否存在切刀
    public static boolean bDrawer = false;//是否存在钱柜
    public static boolean bBeeper = true;//是否存在蜂鸣器
    public static boolean bAutoPrint = false;//自动打印
}
