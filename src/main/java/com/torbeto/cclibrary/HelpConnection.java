/*
 * A help screen with two buttons: one closes it, and the other asks the system to open a FAQ page
 * in a browser through an ACTION_VIEW intent.
 */
package com.torbeto.cclibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.torbeto.ccdemo.R;

public class HelpConnection extends AppCompatActivity
{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_connection);
        View doneButton = findViewById(R.id.helpDone);

        doneButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        View faqButton = findViewById(R.id.helpFaq);
        faqButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0) {
                Uri uri = Uri.parse("http://faq.example/index.php?solution_id=1006"); //$NON-NLS-1$
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // If no activity can handle the intent, startActivity throws. The catch shows a
                // toast instead of letting the help screen crash.
                try
                {
                    startActivity(intent);
                }
                catch (Throwable t)
                {
                    Toast.makeText(HelpConnection.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
