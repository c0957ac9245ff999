/*
 * Shows the two base URLs kept on the DataStorage application object in editable fields. On
 * confirm it writes the edited text back to the same fields and reopens MainActivity.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class DevModeActivity extends AppCompatActivity
{
    private EditText entry_mapiUrl;
    private EditText entry_bapiUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_mode);

        entry_mapiUrl = (EditText)findViewById(R.id.devMode_mapiUrl);
        entry_bapiUrl = (EditText)findViewById(R.id.devMode_bapiUrl);

        // Both fields are pre-filled from the shared values, so confirming without edits leaves
        // the stored URLs as they were.
        String mapiUrl = ((DataStorage)getApplication()).usedURL;
        String bapiUrl = ((DataStorage)getApplication()).parkingURL;
        entry_mapiUrl.setText(mapiUrl);
        entry_bapiUrl.setText(bapiUrl);
    }

    /**
     * Stores the text exactly as typed, with no trimming or checking, so an empty field becomes an
     * empty base URL. Calling finish after starting MainActivity takes this screen off the back
     * stack.
     */
    public void DevMode_HandleConfirm(View view)
    {
        String input_mapiUrl = entry_mapiUrl.getText().toString();
        String input_bapiUrl = entry_bapiUrl.getText().toString();

        ((DataStorage)getApplication()).usedURL = input_mapiUrl;
        ((DataStorage)getApplication()).parkingURL = input_bapiUrl;

        Intent newIntent = new Intent(this, MainActivity.class);
        startActivity(newIntent);
        finish();
    }
}
