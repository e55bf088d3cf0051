/*
 * Builds the donation dialog. Its message includes the minimum amount from UpdateCard.spare and
 * the steps for getting a code. One button dismisses it, one passes a pay code to AlipayHelper
 * when that app is installed, and one opens an image link through a VIEW intent. Both payment
 * buttons then show a reminder toast.
 */
package xzr.La.systemtoolbox.ui.donate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import xzr.La.systemtoolbox.helpers.AlipayHelper;
import xzr.La.systemtoolbox.helpers.ToastHelper;
import xzr.La.systemtoolbox.ui.account.UpdateCard;

public class DonateDialog {
    static AlipayHelper alipayHelper =new AlipayHelper();
    /**
     * Checks the install first, so the transfer is only attempted when the app is present;
     * otherwise it shows a toast saying the app is missing.
     */
    private static void payWithAlipay(final String payCode, final Activity activity) {
        if(AlipayHelper.isAlipayInstalled(activity)) {
            AlipayHelper.transfer(activity,payCode);
        }else{
            ToastHelper.showToast(activity,"没有安装支付宝");
        }
    }
    /**
     * Returns the built dialog without showing it, so the caller must call show().
     */
    public static AlertDialog createDonateDialog(final Activity activity){

            return new AlertDialog.Builder(activity).setTitle("捐赠").setMessage("通过捐赠达到一定金额，您可以解锁捐赠版，也可以支持我的开发。现在，解锁捐赠版至少需要捐赠"+ UpdateCard.spare+"。您可以通过微信、支付宝两种渠道进行捐赠。\n" +
                    "获取激活码的捐赠步骤如下：\n" +
                    "0.登录一个工具箱账户\n" +
                    "1.选择一种捐赠渠道\n" +
                    "2.捐赠指定金额【并且在捐赠时备注（留言）收货邮箱地址】\n" +
                    "3.在收到激活码后 登录软件内账户 并使用激活码激活捐赠版\n" +
                    "4.假如你在捐赠一天后都没有收到激活码，请+我qq 123456789寻求帮助。【有话直说，问在么之类的一般不回】。非节假日期间的未按要求的捐赠统一留到周末处理。\n" +
                    "假如您并不是冲着激活码来的，可以每天捐0.01来羞辱我233").setNeutralButton("算了", null).setNegativeButton("支付宝(快速通道)", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    payWithAlipay("ALIPAY_PAY_CODE_PLACEHOLDER", activity);
                    // The reminder appears even when the payment app was missing and only the
                    // not-installed toast was shown.
                    ToastHelper.showToast(activity, "切记！不要忘了备注（留言）邮箱！");
                }
            }).setPositiveButton("微信", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // ACTION_VIEW with an https Uri lets the system choose a handler; if none
                    // exists, startActivity throws ActivityNotFoundException.
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("https://donate.example:665/wx.png");
                    intent.setData(content_url);
                    activity.startActivity(intent);
                    ToastHelper.showToast(activity, "切记！不要忘了备注（留言）邮箱！");
                }
            }).create();

    }
}
