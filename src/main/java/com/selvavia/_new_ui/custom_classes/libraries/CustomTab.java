/*
 * Opens a link in a custom tab, binding the custom tabs service as soon as an instance is made so
 * the browser can warm up and hand out a session. open() launches the link and falls back to a
 * plain view intent if that launch throws. It then unbinds, so only an instance's first open()
 * runs with the service bound.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

public class CustomTab
{
    private final Context mContext;

    /**
     * Package of the browser whose custom tabs service the constructor binds.
     */
    final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    CustomTabsIntent mCustomTabsIntent;
    CustomTabsClient mCustomTabsClient;
    CustomTabsSession mCustomTabsSession;
    CustomTabsServiceConnection mCustomTabsServiceConnection;

    /**
     * Each call binds a new service connection, which the instance's first open() releases.
     */
    public static CustomTab init(Context context){
        return new CustomTab(context);
    }

    private CustomTab(Context context) {
        mContext = context;
        // Runs once the bind completes. It warms the browser with flags 0, opens a session without
        // a navigation callback and rebuilds the intent on that session.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mCustomTabsClient = customTabsClient;
                mCustomTabsClient.warmup(0L);
                mCustomTabsSession = mCustomTabsClient.newSession(null);
                mCustomTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession).setShowTitle(true).build();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the client is dropped; the session and intent stay, so open() can still
                // launch.
                mCustomTabsClient = null;
            }
        };

        CustomTabsClient.bindCustomTabsService(mContext,CUSTOM_TAB_PACKAGE_NAME, mCustomTabsServiceConnection);

        // Binding finishes later, so the intent is built now and open() works even if it is called
        // before the service connects.
        mCustomTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession).setShowTitle(true).build();
    }




    public void open(String url){
        open(Uri.parse(url));
    }

    public void open(Uri uri){
        try
        {
            mCustomTabsIntent.launchUrl(mContext, uri);
        }
        catch (Exception e)
        {
            try
            {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            catch (Exception e2)
            {
                // fail silently
            }

        }
        finally
        {
            // The link has been handed on, so the bound service is let go.
            if (mCustomTabsServiceConnection != null) mContext.unbindService(mCustomTabsServiceConnection);
            // Nulling the field makes any later open() skip the unbind.
            mCustomTabsServiceConnection = null;
        }
    }
}
