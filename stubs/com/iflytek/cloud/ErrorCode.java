/*
 * Stand-in for the iFlytek MSC speech SDK, a cloud speech service reached through a vendor jar that
 * no registry serves. Only the members the app calls are here.
 */
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
}
