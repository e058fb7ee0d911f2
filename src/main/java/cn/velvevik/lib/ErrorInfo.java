/*
 * Plain holder pairing a numeric error code with a detail string.
 */
package cn.velvevik.lib;

public class ErrorInfo {
    public int code;
    public String detail;
}
