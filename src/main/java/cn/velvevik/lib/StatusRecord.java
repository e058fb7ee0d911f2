/*
 * Plain holder for a status, an error code, a size and a message.
 */
package cn.velvevik.lib;

public class StatusRecord {
    public int status, errorCode;
    public long size;
    public String message;
}
