/*
 * Shows a login error screen with an optional message and two ways out. Retrying reopens
 * DEInitialView. Disconnecting asks for confirmation first; it then deletes the stored school
 * image, resets the image and school data in DEDatabaseParents, clears user preferences and
 * reopens DEInitialView flagged to reset the register code. Both paths start DEInitialView with
 * FLAG_ACTIVITY_NO_HISTORY, and the toolbar is resized to sit below the status bar.
 */
package com.zalrato.parents.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DESchoolImageHelper;
import com.zalrato.parents.database.DEDatabaseParents;

public class DELoginErrorView extends AppCompatActivity {

    private void showDisconnectDialog() {
        // Confirmation dialog for disconnecting; nothing is deleted or reset unless the positive
        // button is pressed.
        new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
            .setTitle(R.string.disconnect_title)
            .setMessage(R.string.disconnect_text)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Empty on purpose: AlertDialog dismisses itself on any button, so Cancel only
                // closes the dialog and leaves all stored data as it was.
                public void onClick(DialogInterface dialog, int response) {
                }
            })
            .setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int response) {
                    // Clear the snapshot from the database and disconnect with the school database
                    DESchoolImageHelper.deleteImage();
                    DEDatabaseParents dbParents = new DEDatabaseParents(DELoginErrorView.this);
                    dbParents.doResetImage();
                    dbParents.doResetSchool();

                    // Go to the registration form view
                    Intent next = new Intent(DELoginErrorView.this, DEInitialView.class);
                    // The same intent is both handed to setResult and started, so the
                    // key.reset.register.code flag is set before either use.
                    next.putExtra("key.reset.register.code", true);
                    setResult(RESULT_OK, next);
                    // Preferences are cleared after the database reset and before DEInitialView is
                    // started.
                    DEUserPreferences.clear(DELoginErrorView.this);
                    // FLAG_ACTIVITY_NO_HISTORY keeps the started activity out of the back stack
                    // once the user leaves it.
                    next.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(next);
                }
            })
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every setup step sits inside one try whose catch does nothing, so a failing step
        // silently skips all the steps after it.
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.view_login_error_connect);

            RelativeLayout tryAgainButton = this.findViewById(R.id.de_try_again_button);
            RelativeLayout disconnectButton = this.findViewById(R.id.de_disconnect_button);
            // Try to access the initial view again
            tryAgainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent next = new Intent(DELoginErrorView.this, DEInitialView.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(next);
                }
            });

            disconnectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDisconnectDialog();
                }
            });

            Bundle extras = getIntent().getExtras();
            // The message extra is optional; without it the layout's own text for error_message
            // stays on screen.
            if (extras != null && extras.containsKey("message")) {
                DETextView textView = this.findViewById(R.id.error_message);
                textView.setText(extras.getString("message"));
            }

            DETransparentNavigation.setTransparentNavigation(this);

            // Setting the toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.login_header_background));
            this.setSupportActionBar(toolbar);
            // Pads the toolbar by the status-bar inset and makes it that inset plus 56dp tall; for
            // example, a 24px inset at density 2 gives 24 + 112 = 136px.
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                view.setPadding(0, insets.top, 0, 0);
                float topInset = insets.top;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) (topInset + TypedValueCompat.dpToPx(56, view.getContext().getResources().getDisplayMetrics()));
                view.setLayoutParams(params);
                return windowInsets;
            });
        } catch (Exception e) {
            // Do Nothing
        }
    }
}
