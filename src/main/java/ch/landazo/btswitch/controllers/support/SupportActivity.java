package ch.landazo.btswitch.controllers.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ch.landazo.btswitch.R;

/**
 * Support screen (drawer entry "Support"): tells where to get help and opens the maker's web site.
 */
public class SupportActivity extends ActionBarActivity
{

    // Constants
    protected static final String TAG = "SupportActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // Bind link
        TextView supportLink = (TextView) findViewById(R.id.btnSupportUrl);
        // The link text acts as a button, and the click goes to openSupportUrl with the clicked
        // view.
        supportLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSupportUrl(v);
            }
        }
        );
    }


    /**
     * Open the web site of the company
     * @param v The view which has the attached action
     */
    public void openSupportUrl(View v)
    {
        Log.v(TAG, "openSupportUrl");
        // The address comes from the company_url string resource, so it can change without
        // touching code.
        Uri uri = Uri.parse(getResources().getString(R.string.company_url));
        // ACTION_VIEW leaves it to the system to pick the app, usually a browser, that opens the
        // address.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
