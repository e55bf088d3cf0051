/*
 * On creation, this Application points the AVOSCloud SDK at fixed server hosts and initializes it
 * with an id and key assembled from AppKeys pieces. It then applies the resolved locale. The same
 * locale step runs again on every configuration change, before the change reaches the base class.
 * The public activity and layout fields are never assigned in this class.
 */
package xzr.La.systemtoolbox;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.widget.LinearLayout;

import com.avos.avoscloud.AVOSCloud;

import xzr.La.systemtoolbox.helpers.LocaleResolver;

public class ToolboxApplication extends Application{
    public Activity activity;
    public LinearLayout layout;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LocaleResolver.applyLocale(LocaleResolver.resolveLocale(this),this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        AppKeys appKeys=new AppKeys();
        Chunker chunker=new Chunker();

        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.API, "https://avoscloud.com");
        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.ENGINE, "https://avoscloud.com");
        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.PUSH, "https://avoscloud.com");
        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.RTM, "https://router-g0-push.avoscloud.com");
        // Chunker takes piece k of each part k, so part 2 supplies characters 10 to 14. The tails
        // supply everything from index 20 on. Each getter's string must be long enough, or
        // substring throws and initialization stops.
        AVOSCloud.initialize(this,
                chunker.chunk(appKeys.getPart0(),0)+
                        chunker.chunk(appKeys.getPart1(),1)+
                        chunker.chunk(appKeys.getPart2(),2)+
                        chunker.chunk(appKeys.getPart3(),3)+
                        appKeys.getTail().substring(20)+"-gzGzoHsz",
                chunker.chunk(appKeys.getSecretPart0(),0)+
                        chunker.chunk(appKeys.getSecretPart1(),1)+
                        chunker.chunk(appKeys.getSecretPart2(),2)+
                        chunker.chunk(appKeys.getSecretPart3(),3)+
                        appKeys.getSecretTail().substring(20));

        LocaleResolver.applyLocale(LocaleResolver.resolveLocale(this),this);

        super.onCreate();
    }
}
