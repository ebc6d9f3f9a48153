/*
 * Shows the about screen: two text views open web pages whose addresses come from string
 * resources, and a third shows the installed package's version. The click listeners only forward
 * to the public open methods, each of which parses its resource string into a URI and starts a
 * view intent for it.
 */
package ch.landazo.btswitch.controllers.about;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ch.landazo.btswitch.R;

public class AboutActivity extends ActionBarActivity
{

    // Constants
    protected static final String TAG = "AboutActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Bind links
        TextView intertechnoLink = (TextView) findViewById(R.id.btnIntertechnoUrl);
        intertechnoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIntertechnoUrl(v);
            }
        }
        );
        TextView companyLink = (TextView) findViewById(R.id.btnCompanyUrl);
        companyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCompanyUrl(v);
            }
        }
        );

        // Set the build version
        TextView versionView = (TextView) findViewById(R.id.version);
        try {
            // Flag 0 asks for no extra package details, because only the version name and code of
            // the running app are read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Name and code are joined by a slash, so a version name 1.2 with code 7 displays as
            // 1.2/7.
            versionView.setText(pInfo.versionName + "/" + pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            // The lookup uses the app's own package name, so this fallback appears only if the
            // package manager cannot resolve it.
            versionView.setText("Not available");
        }


    }


    /**
     * Open the web site of the switch manufacturer
     * @param v The view which has the attached action
     */
    public void openIntertechnoUrl(View v)
    {
        Log.v(TAG, "openIntertechnoUrl");
        Uri uri = Uri.parse(getResources().getString(R.string.intertechno_url));
        // ACTION_VIEW passes the parsed address to whichever installed app handles it; the view
        // argument is not used.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Open the web site of the company
     * @param v The view which has the attached action
     */
    public void openCompanyUrl(View v)
    {
        Log.v(TAG, "openCompanyUrl");
        Uri uri = Uri.parse(getResources().getString(R.string.company_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
