/*
 * Shared string constants naming two database products, MySQL and Oracle.
 */
package cn.com.selralor.tstar.datainterface.service.common;

public class DatabaseProductNames {
    public final static String  MYSQL =  "MySQL";
    public final static String  ORACLE = "Oracle";
}
