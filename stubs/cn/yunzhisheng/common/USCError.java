/*
 * Stand-in for the yunzhisheng speech SDK, which no registry serves: the error a recognition
 * session ends with.
 */
package cn.yunzhisheng.common;

public class USCError {

    public final int code;
    public final String msg;

    public USCError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
