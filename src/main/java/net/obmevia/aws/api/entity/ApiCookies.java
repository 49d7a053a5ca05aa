package net.obmevia.aws.api.entity;

/**
 * The session and client values that requests send as cookies and as the dis parameter.
 */
public class ApiCookies {
    /**
     * Static fields, so one set of values is shared by the whole process; each stays null until
     * assigned.
     */
    public static String sid;
    public static String c_ClientType;
    public static String v_ClientVersion;
    public static String EEE_MANU_Maunfactory;
    public static String EEE_PROD_ProductModal;
}
