/*
 * Builds a problem-report form in code: an email field, a five-line description field and a send
 * button, all inside a scroll view. Sending validates the input, checks for a Wi-Fi or mobile
 * connection, then posts the report, the log file contents and device details on a background
 * thread. The outcome is shown in dialogs posted back to the UI thread. Only the thanks dialog
 * closes the activity. On tablets the window is also centred and resized when it attaches.
 */
package com.allalin.kiosk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.util.DeviceUtil;
import com.allalin.kiosk.IAP.util.KioskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ReportAProblemActivity extends AppCompatActivity {

    private EditText emailAddressView;
    private EditText problemDescriptionView;
    /**
     * Fallback support address from the intent, used only when ReaderApplication.supportEmail is
     * empty.
     */
    private String invSupportEmail;
    /**
     * Holds the activity so the worker thread and the UI runnables can build dialogs and pass a
     * Context to DeviceUtil.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        invSupportEmail = getIntent().getStringExtra("invSupportEmail");

        // Density turns dp into pixels. For example, 15 dp at density 2.0 becomes (int)(15*2.0) =
        // 30 px, and the cast truncates any fraction.
        final float scale = getResources().getDisplayMetrics().density;

        // set up the ScrollView
        ScrollView scrollView = new ScrollView(this);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(contentLayoutParams);
        scrollView.setBackgroundColor(Color.parseColor("#ECECEC"));

        // set up the LinearLayout
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        linearLayout.setLayoutParams(layoutParams);

        // The vertical layout is the scroll view's single child, and every form view is added to
        // it.
        scrollView.addView(linearLayout);
        setContentView(scrollView);

        //Set the toolbar
        if(getSupportActionBar()!=null) {
            // The title is also fetched as a String, because a colour span needs text. The plain
            // title set on the next line is replaced with the coloured one when the text is
            // non-empty.
            final String actionBarTitle = getResources().getString(R.string.report_a_problem_title);

            getSupportActionBar().setTitle(R.string.report_a_problem_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            final String backgroundColor = PlistProperties.getNavigationBarBackgroundColor();
            final String foregroundColor = PlistProperties.getNavigationBarForegroundColor();

            final int backgroundColorInt = Util.getColorFromStringWithOpacity(backgroundColor,1);
            final int foregroundColorInt = Util.getColorFromStringWithOpacity(foregroundColor, 1);

            final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            // Tints the back arrow with the navigation bar foreground colour. SRC_ATOP keeps the
            // arrow's shape and replaces its colour.
            upArrow.setColorFilter(foregroundColorInt, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            Spannable text = new SpannableString(actionBarTitle);
            if(!TextUtils.isEmpty(text)){
                // The span covers the whole title, from 0 to its length.
                text.setSpan(new ForegroundColorSpan(foregroundColorInt), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                getSupportActionBar().setTitle(text);
            }
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(backgroundColorInt));
        }

        //If we are on lolipop or above, change the color of the statusbar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        TextView userEmailTitle = new TextView(this);
        userEmailTitle.setText(R.string.report_a_problem_your_email);
        userEmailTitle.setTextColor(Color.GRAY);
        userEmailTitle.setGravity(Gravity.LEFT);
        userEmailTitle.setTypeface(null, Typeface.BOLD);
        // The same layout params object is shared by both title labels.
        ViewGroup.LayoutParams tvLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        userEmailTitle.setLayoutParams(tvLayoutParams);
        // Labels get 30 dp of top padding and the input fields 15 dp, which separates each
        // section.
        userEmailTitle.setPadding((int)(15*scale),(int)(30*scale),(int)(15*scale),(int)(15*scale));
        linearLayout.addView(userEmailTitle);

        emailAddressView = new EditText(this);
        emailAddressView.setBackgroundColor(Color.WHITE);
        emailAddressView.setTextColor(Color.BLACK);
        emailAddressView.setGravity(Gravity.LEFT);
        emailAddressView.setPadding((int) (15 * scale), (int) (15 * scale), (int) (15 * scale), (int) (15 * scale));
        emailAddressView.setBackgroundColor(Color.WHITE);
        linearLayout.addView(emailAddressView);

        TextView problemDescriptionTitle = new TextView(this);
        problemDescriptionTitle.setText(R.string.report_a_problem_enter_problem_description);
        problemDescriptionTitle.setTextColor(Color.GRAY);
        problemDescriptionTitle.setGravity(Gravity.LEFT);
        problemDescriptionTitle.setTypeface(null, Typeface.BOLD);
        problemDescriptionTitle.setLayoutParams(tvLayoutParams);
        problemDescriptionTitle.setPadding((int) (15 * scale), (int) (30 * scale), (int) (15 * scale), (int) (15 * scale));
        linearLayout.addView(problemDescriptionTitle);

        problemDescriptionView = new EditText(this);
        problemDescriptionView.setBackgroundColor(Color.WHITE);
        problemDescriptionView.setTextColor(Color.BLACK);
        problemDescriptionView.setGravity(Gravity.LEFT);
        problemDescriptionView.setPadding((int) (15 * scale), (int) (15 * scale), (int) (15 * scale), (int) (15 * scale));
        problemDescriptionView.setBackgroundColor(Color.WHITE);
        problemDescriptionView.setSingleLine(false);
        // Five visible lines, with multi-line text input so Enter inserts a newline.
        problemDescriptionView.setLines(5);
        problemDescriptionView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        linearLayout.addView(problemDescriptionView);

        // A 100×15 dp spacer size, used for both spacers above and below the send button.
        RelativeLayout.LayoutParams spaceViewParams = new RelativeLayout.LayoutParams((int)(100*scale), (int)(15*scale));

        View spaceView = new View(this);
        spaceView.setLayoutParams(spaceViewParams);
        linearLayout.addView(spaceView);

        Button sendButton = new Button(this);
        sendButton.setTypeface(null, Typeface.BOLD);
        // Removes the button's default background so the plain white colour set below is all that
        // shows.
        sendButton.setBackgroundResource(0);
        sendButton.setText(R.string.report_a_problem_report_button_title);
        sendButton.setTextColor(Color.BLACK);
        sendButton.setBackgroundColor(Color.WHITE);
        sendButton.setPadding((int)(15*scale), (int)(15*scale), (int)(15*scale), (int)(15*scale));
        // Reads the current field text on each click and hands it to sendProblemReport, which does
        // all the validation.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailAddress = emailAddressView.getText().toString();
                String problemDescription = problemDescriptionView.getText().toString();
                sendProblemReport(emailAddress, problemDescription);
            }
        });
        linearLayout.addView(sendButton);

        spaceView = new View(this);
        spaceView.setLayoutParams(spaceViewParams);
        linearLayout.addView(spaceView);
    }

    /**
     * Validates in a fixed order (empty email, malformed email, empty description) and shows a
     * dialog for only the first failure. Then it checks connectivity and finally sends on a worker
     * thread. Nothing is sent unless every check passes.
     */
    private void sendProblemReport(final String emailAddress, final String problemDescription) {
        if (TextUtils.isEmpty(emailAddress)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_email_address_empty);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_email_address_invalid);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (TextUtils.isEmpty(problemDescription)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_a_problem_error_description_empty);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // The progress dialog is built before the network check but shown only when a
            // connection exists. It is not cancelable, so it stays up until the worker dismisses
            // it.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.report_a_problem_sending_report));
            progressDialog.setCancelable(false);

            boolean haveConnectedWifi = false;
            boolean haveConnectedMobile = false;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            // Only networks whose type name is WIFI or MOBILE and that are connected set a flag. A
            // connection of any other type leads to the no-network dialog.
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected()) {
                        haveConnectedWifi = true;

                    }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected()) {
                        haveConnectedMobile = true;

                    }
            }
            if (!haveConnectedWifi && !haveConnectedMobile) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.error_no_network_connection);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                progressDialog.show();
                // The request runs on its own thread because the OkHttp call below is synchronous
                // and blocks until the server answers.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            String supportEmail = ReaderApplication.supportEmail;
                            // Uses the application-wide support address when set, otherwise the
                            // one passed in the intent.
                            if (TextUtils.isEmpty(supportEmail)) {
                                supportEmail = invSupportEmail;
                            }
                            // The subject is built from the app name and version, for example
                            // "Report a problem: <app name> <version>".
                            final String subject = "Report a problem: " + getResources().getString(R.string.app_name) + " " + PlistProperties.getAppVersion();

                            // The log file lives in the app's external files directory.
                            final String path = ReaderApplication.getAppContext().getExternalFilesDir(null) + File.separator + "twixl-publisher.log";

                            StringBuffer content = new StringBuffer();
                            // try-with-resources closes the reader. If the log file cannot be
                            // opened, the exception reaches the outer catch and no report is sent.
                            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // readLine strips line terminators, so "\n" is re-appended to
                                    // keep the log's line breaks.
                                    content.append(line).append("\n");
                                }
                            }

                            // All report fields go into one map, which KioskUtil.postRequest turns
                            // into the POST request.
                            Map<String, String> additionalParameters = new HashMap<>();
                            additionalParameters.put("support_email", supportEmail);
                            additionalParameters.put("email", emailAddress);
                            additionalParameters.put("report_text", problemDescription);
                            additionalParameters.put("log", content.toString());
                            additionalParameters.put("subject", subject);
                            additionalParameters.put("uuid", DeviceUtil.getUUID(context));
                            additionalParameters.put("type", DeviceUtil.getDeviceType());
                            additionalParameters.put("device_model", DeviceUtil.getDeviceModel());
                            additionalParameters.put("os_version", String.valueOf(android.os.Build.VERSION.SDK_INT));
                            additionalParameters.put("name", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                            additionalParameters.put("app_version", PlistProperties.getAppVersion());
                            additionalParameters.put("twixl_version", PlistProperties.getTwixlPublisherVersion());
                            additionalParameters.put("twixl_build", PlistProperties.getTwixlPublisherBuild());
                            // Concatenating with an empty string turns the numeric values into
                            // strings for the map.
                            additionalParameters.put("install_date", ""+ KioskUtil.getInstallDate(context));
                            additionalParameters.put("screen_width", ""+ ReaderApplication.getScreenWidth());
                            additionalParameters.put("screen_height", ""+ ReaderApplication.getScreenHeight());
                            final String reportUrl = "https://platform.publisher.example/api/1/report-a-problem";
                            OkHttpClient client = new OkHttpClient();
                            Request request = KioskUtil.postRequest(reportUrl, additionalParameters);
                            // Blocks this worker thread until the server responds, or throws on an
                            // I/O failure, which the outer catch handles.
                            final Response response = client.newCall(request).execute();

                            progressDialog.dismiss();

                            // The body is parsed as JSON whatever the status code. A body that is
                            // not JSON throws and ends in the generic failure dialog.
                            final JSONObject jObject = new JSONObject(response.body().string());
                            // isSuccessful means an HTTP 2xx status. Even then, an "error" key in
                            // the JSON is shown as a failure.
                            if (response.isSuccessful()) {
                                if (jObject.has("error")) {
                                    final String error = jObject.getString("error");
                                    // Dialogs must be created on the UI thread, so each result is
                                    // posted with runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setMessage(error);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setTitle(R.string.report_a_problem_thanks);
                                            // Pressing OK closes the activity.
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    finish();
                                                }
                                            });
                                            AlertDialog dialog = builder.create();
                                            // The dismiss listener also closes the activity, so
                                            // leaving the thanks dialog by Back or an outside
                                            // touch ends the screen too.
                                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    finish();
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                }
                            } else {
                                // On a non-2xx status, the server's "error" text is shown when
                                // present.
                                if (jObject.has("error")) {
                                    final String error = jObject.getString("error");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setMessage(error);
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            // With no error key, the HTTP reason phrase is shown
                                            // instead. For example, a 500 response may show
                                            // "Internal Server Error".
                                            builder.setMessage(response.message());
                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            progressDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("Failed to report a problem");
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        }
                    }
                };
                // Starting the thread returns control to the UI at once, with the progress dialog
                // still showing.
                thread.start();
            }
        }
    }

    /**
     * The toolbar's up arrow acts like Back. The method returns false for every item, including
     * home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                ReportAProblemActivity.this.onBackPressed();
            }
        return false;
    }

    /**
     * On tablets, the window is centred and given a fixed size each time it attaches.
     */
    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (getResources().getBoolean(R.bool.isTablet)) {

            View view = getWindow().getDecorView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            lp.gravity = Gravity.CENTER;

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // In portrait the height is based on widthPixels, in landscape on heightPixels. For
            // example, a 1600×2560 portrait screen gives a height of (int)(1600*0.95) = 1520.
            if (KioskUtil.isPortrait()) {
                lp.height = (int) ((double) dm.widthPixels * 0.95);
            } else {
                lp.height = (int) ((double) dm.heightPixels * 0.95);
            }

            // The width is 0.905 of the height. For example, a 1520 px height gives
            // (int)(1520*0.905) = 1375 px.
            lp.width = (int) ((double) lp.height * 0.905);

            // The changed layout params only take effect once passed back to the window manager.
            getWindowManager().updateViewLayout(view, lp);
        }
    }
}
