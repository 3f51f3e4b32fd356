/*
 * Lets the user edit the server IP address and port kept in the default shared preferences. The
 * address is shown as four octet fields, all using one shared input filter. Tapping a field
 * selects its text, and filling it to three characters moves focus to the next octet and, after
 * the fourth, to the port. Save joins the fields with dots and writes both keys before closing;
 * Cancel closes without writing.
 */
package com.elvalio.itelswitchplus.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class SaveIPPortActivity extends Activity implements OnClickListener,
        OnKeyListener {
    /**
     * Default preferences of the application; the keys "ip" and "port" both hold strings.
     */
    SharedPreferences prefs = null;

    EditText ipAdd1 = null, ipAdd2 = null, ipAdd3 = null, ipAdd4 = null,
            portInput = null;
    Button cancelButton = null, saveButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.saveip);
        prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        ipAdd1 = (EditText) findViewById(R.id.ip_add1);
        ipAdd2 = (EditText) findViewById(R.id.ip_add2);
        ipAdd3 = (EditText) findViewById(R.id.ip_add3);
        ipAdd4 = (EditText) findViewById(R.id.ip_add4);
        portInput = (EditText) findViewById(R.id.port);
        // One filter array is shared by all four octet fields; the port field gets no filter and
        // no listeners.
        InputFilter[] filters = new InputFilter[] { new IpOctetInputFilter(this)};
        ipAdd1.setFilters(filters);
        ipAdd2.setFilters(filters);
        ipAdd3.setFilters(filters);
        ipAdd4.setFilters(filters);
        ipAdd1.setOnClickListener(this);
        ipAdd1.setOnKeyListener(this);
        ipAdd2.setOnClickListener(this);
        ipAdd2.setOnKeyListener(this);
        ipAdd3.setOnClickListener(this);
        ipAdd3.setOnKeyListener(this);
        ipAdd4.setOnClickListener(this);
        ipAdd4.setOnKeyListener(this);

        cancelButton = (Button) findViewById(R.id.cancel_button);
        saveButton = (Button) findViewById(R.id.save_button);

        String ip = prefs.getString("ip", "0.0.0.0");
        String port = prefs.getString("port", "0");
        // An octet saved empty stays an empty field in its place.
        String[] octets = ip.split("\\.", -1);
        // Indexes 0 to 3 require the saved value to contain at least three dots.
        ipAdd1.setText(octets[0]);
        ipAdd2.setText(octets[1]);
        ipAdd3.setText(octets[2]);
        ipAdd4.setText(octets[3]);
        portInput.setText(port);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveIPPortActivity.this.finish();
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveIPPortActivity activity = SaveIPPortActivity.this;
                Editor edit = activity.prefs.edit();
                edit.putString("ip", activity.ipAdd1.getText().toString()
                        + "."
                        + activity.ipAdd2.getText().toString()
                        + "."
                        + activity.ipAdd3.getText().toString()
                        + "."
                        + activity.ipAdd4.getText().toString());
                edit.putString("port", activity.portInput.getText().toString());
                // commit writes before finish returns control, so anything reading the preferences
                // afterwards sees the new values.
                edit.commit();
                SaveIPPortActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        EditText clickedInput = null;
        // Only the four octet fields are handled; any other view returns without selecting
        // anything.
        switch (view.getId()) {
        case R.id.ip_add1:
            clickedInput = ipAdd1;
            break;

        case R.id.ip_add2:
            clickedInput = ipAdd2;
            break;
        case R.id.ip_add3:
            clickedInput = ipAdd3;
            break;
        case R.id.ip_add4:
            clickedInput = ipAdd4;
            break;
        default:
            return;
        }
        // Selecting all lets the next keystroke replace the whole octet.
        clickedInput.selectAll();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyE) {
        // Acts on key release, after the typed character is already in the field, so a length of 3
        // means the octet is full.
        if (keyE.getAction() == KeyEvent.ACTION_UP) {
            EditText focusedInput = null;

            if (view.getId() == R.id.ip_add1
                    && ipAdd1.getText().toString().length() == 3) {
                focusedInput = ipAdd2;
            } else if (view.getId() == R.id.ip_add2
                    && ipAdd2.getText().toString().length() == 3) {
                focusedInput = ipAdd3;
            } else if (view.getId() == R.id.ip_add3
                    && ipAdd3.getText().toString().length() == 3) {
                focusedInput = ipAdd4;
            } else if (view.getId() == R.id.ip_add4
                    && ipAdd4.getText().toString().length() == 3) {
                // A full fourth octet moves focus to the port field.
                focusedInput = portInput;
            }
            if (focusedInput != null) {
                focusedInput.requestFocus();
                // Every path returns false, so the key still reaches the field's default handling.
                return false;
            }
        }
        return false;
    }
}
