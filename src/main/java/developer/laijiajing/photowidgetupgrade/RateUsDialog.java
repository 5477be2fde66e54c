package developer.laijiajing.photowidgetupgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks for a rating. "Rate" remembers it in the "rate_us_dialog" prefs that WidgetSlide reads, so
 * the prompt never shows again, and opens the app's store page; "later" only closes.
 */
public class RateUsDialog extends Dialog {

    Context c;

    public RateUsDialog (Context c) {
        super(c);
        this.c = c;
    }

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because the platform refuses window features once
        // content is set.
        RateUsDialog.this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RateUsDialog.this.setContentView(R.layout.rate_us_dialog);

        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes before it returns, so the rating is stored before the store page
                // opens, and any later check of these prefs sees it.
                c.getSharedPreferences("rate_us_dialog", Context.MODE_PRIVATE).edit()
                        .putBoolean("user_rated", true).commit();
                // The store link is built from this app's package name.
                c.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + c.getPackageName())));
                RateUsDialog.this.dismiss();
            }
        });

        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUsDialog.this.dismiss();
            }
        });
    }
}
