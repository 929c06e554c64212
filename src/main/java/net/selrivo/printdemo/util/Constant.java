/*
 * Gathers shared constants: string keys for stored printer settings and flags, integer printer
 * type codes, event name strings, and integer request codes that tell results apart.
 */
package net.selrivo.printdemo.util;

public class Constant {

    //是否已经弹出过切刀提醒弹框
    public static final String SP_CUT_TIPS = "SP_CUT_TIPS";

    //ESCPOS默认码页
    public static final String SP_DEFAULT_CODE_PAGE = "SP_DEFAULT_CODE_PAGE";

    //打印机电源状态
    public static final String SP_POWER_ON = "SP_POWER_ON";

    //打印机缺纸状态
    public static final String SP_NOT_PAPER = "SP_NOT_PAPER";

    //打印机浓度
    public static final String SP_PRINT_DENSITY = "SP_PRINT_DENSITY";

    //语言
    public static final String SP_LANGUAGE = "SP_LANGUAGE";

    /**
     * Printer type codes run from 1 to 4 and each value is distinct, so a type can be matched with
     * a plain equality check.
     */
    public static final int PRINTER_58 = 1;
    public static final int PRINTER_80 = 2;
    public static final int PRINTER_BARCODE = 3;
    public static final int PRINTER_OTHER = 4;

    /**
     * Each event name string equals its constant's own name.
     */
    public static final String EVENT_CONNECT_STATUS = "EVENT_CONNECT_STATUS";
    public static final String EVENT_SEND_STATUS = "EVENT_SEND_STATUS";

    /**
     * The three request codes differ, so each incoming result maps back to exactly one request.
     */
    public static final int REQUEST_CODE_CHOOSE_IMAGE = 0x5684;
    public static final int REQUEST_CAMERA = 0x484e;
    public static final int REQUEST_QX = 0x2b3f;

}
