/*
 * Shows a title-less dialog of twelve tappable LinearLayouts, each mapped to a fixed integer from
 * 1 to 12 that is sent to the registered OnDialogResult before the dialog closes. The caller
 * constructs it, registers a listener with setOnDialogResultListener, then shows it. onCreate
 * inflates the layout and wires every option, and each tap follows the same path: callback first,
 * dismiss second. The listener must be registered before the user taps an option, because every
 * handler calls mOnDialogResult directly.
 */
package developer.laijiajing.photowidgetupgrade;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class OptionChangeFrame extends Dialog{

    Context c;
    /**
     * Receiver of the chosen number. It stays null until setOnDialogResultListener is called, and
     * only the latest registration is kept.
     */
    OnDialogResult mOnDialogResult;

    public OptionChangeFrame (Context c) {
        super(c);
        this.c = c;
    }

    /**
     * Runs when the dialog is first created. It builds the view and attaches one click listener
     * per option id, so each id looked up below must exist in option_change_frame for its
     * findViewById to return a view.
     */
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        OptionChangeFrame.this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        OptionChangeFrame.this.setContentView(R.layout.option_change_frame);
        // Numbering runs black 1, white 2, brown 3, yellow 4, dark 5, pink 6, blue 7, green 8,
        // wood 9, orange 10, red 11, silver 12. The receiver sees only the number, so renumbering
        // changes what callers get.
        LinearLayout llb = findViewById(R.id.black);
        llb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the result before dismissing, so the listener runs while the dialog is
                // still open.
                mOnDialogResult.DialogResult(1);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout llw = findViewById(R.id.white);
        llw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(2);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout llbr = findViewById(R.id.brown);
        llbr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(3);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout lly = findViewById(R.id.yellow);
        lly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(4);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout lld = findViewById(R.id.dark);
        lld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(5);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout llp = findViewById(R.id.pink);
        llp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(6);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout llbl = findViewById(R.id.blue);
        llbl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(7);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout llg = findViewById(R.id.green);
        llg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(8);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout llwo = findViewById(R.id.wood);
        llwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(9);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout lloran = findViewById(R.id.orange);
        lloran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(10);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout llr = findViewById(R.id.red);
        llr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(11);
                OptionChangeFrame.this.dismiss();
            }
        });
        LinearLayout lls = findViewById(R.id.silver);
        lls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDialogResult.DialogResult(12);
                OptionChangeFrame.this.dismiss();
            }
        });
    }

    /*
     * Callback
     */
    public interface OnDialogResult {
        /**
         * ColorId is the 1-based option number, always one of 1 through 12 as passed by the
         * handlers above.
         */
        void DialogResult(int ColorId);
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setOnDialogResultListener (OnDialogResult dialogResult) {
        mOnDialogResult = dialogResult;
    }
}
