/*
 * Maps the account service's numeric error codes to Chinese messages for display.
 */
package xzr.La.systemtoolbox.helpers;

import android.content.Context;

// Texts for the account service's error codes.
public class ErrorMessages {
    public static String getErrorMessage(Context context, int code) {
        // Any code not listed falls to default and shows the number itself: 999 gives "错误：999".
        switch (code) {
            case 200: return "用户名不能为空";
            case 201: return "密码不能为空";
            case 202: return "用户名已被占用";
            case 203: return "邮箱已被占用";
            case 204: return "邮箱不能为空";
            case 205: return "找不到使用该邮箱的用户";
            case 210: return "用户名和密码不匹配";
            case 211: return "找不到该用户";
            default: return "错误：" + code;
        }
    }
}
