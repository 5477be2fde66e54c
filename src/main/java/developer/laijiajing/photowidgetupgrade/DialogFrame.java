/*
 * A picker dialog for one frame code from 1 to 17. It reports every pick to a listener and stays
 * open afterward. The constructor takes the current code. onCreate inflates the layout, looks up
 * the views, marks the current code's option, scrolls to its row and then attaches click handlers.
 * Each click stores the new code in frame, passes it to the listener and redraws the marks, so the
 * check mark moves with every tap. Code 13 belongs to the separate remove option and has no row of
 * its own.
 */
package developer.laijiajing.photowidgetupgrade;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class DialogFrame extends Dialog {
    //Declaration
    Context c;
    /**
     * Code shown as selected. It is set once by the constructor and overwritten by each click, and
     * both updateUI and scrollToFrame read it. A value outside 1 to 17 matches no switch case, so
     * no mark is shown and no scroll happens.
     */
    int frame;

    /**
     * Callback for the chosen code. It is called on every tap before the marks are redrawn, so it
     * can fire many times while the dialog is showing, and it is not called when the dialog is
     * dismissed.
     */
    public interface OnDialogResult {
        void DialogResult(int result);
    }

    OnDialogResult mOnDialogResult;
    /**
     * Must be set before the user can tap an option, because each click handler calls
     * mOnDialogResult directly. Calling this again replaces the earlier listener.
     */
    public void setOnDialogResultListener(OnDialogResult dialogResult){
        mOnDialogResult = dialogResult;
    }

    ScrollView sv;
    /**
     * Rows of the scroll view, used only as scroll targets. For N up to 6, row_N holds codes 2N-1
     * and 2N. For rows 7 and 8 the pairing shifts by one to codes 2N and 2N+1, for example 16 and
     * 17 on row_8.
     */
    LinearLayout row_1, row_2, row_3, row_4, row_5, row_6, row_7, row_8;
    /**
     * Tappable options, each wired by wiringUI to one fixed code; remove_frame carries code 13.
     */
    RelativeLayout dc, iw, dw, mg, ab, ip, iob, ior, iobr, ioo, iog, iooc, iop, ms, iopi, iogr, remove_frame;
    /**
     * Check marks paired with the options above, hidden or shown only by updateUI. The remove
     * option's mark is the ImageView declared below rather than a LinearLayout.
     */
    LinearLayout dc_checked, iw_checked, dw_checked, mg_checked, ab_checked, ip_checked, iob_checked, ior_checked, iobr_checked, ioo_checked, iog_checked, iooc_checked, iop_checked, ms_checked, iopi_checked, iogr_checked;
    ImageView remove_frame_checked;

    /**
     * No range check is done here; an unknown code just leaves every mark hidden and the scroll at
     * the top.
     */
    public DialogFrame(Context c, int frame) {
        super(c);
        this.c = c;
        this.frame = frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, because Android rejects the
        // request once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_frame);
        // loadingUI must run first, since updateUI, scrollToFrame and wiringUI all use the fields
        // it fills. Any of them called earlier would dereference null views.
        loadingUI();
        updateUI();
        scrollToFrame();
        wiringUI();
    }

    private void loadingUI() {
        sv                      = findViewById(R.id.sv);
        row_1                      = findViewById(R.id.row_1);
        row_2                      = findViewById(R.id.row_2);
        row_3                      = findViewById(R.id.row_3);
        row_4                      = findViewById(R.id.row_4);
        row_5                      = findViewById(R.id.row_5);
        row_6                      = findViewById(R.id.row_6);
        row_7                      = findViewById(R.id.row_7);
        row_8                      = findViewById(R.id.row_8);
        dc                      = findViewById(R.id.dc);
        iw                      = findViewById(R.id.iw);
        dw                      = findViewById(R.id.dw);
        mg                      = findViewById(R.id.mg);
        ab                      = findViewById(R.id.ab);
        ip                      = findViewById(R.id.ip);
        iob                     = findViewById(R.id.iob);
        ior                     = findViewById(R.id.ior);
        iobr                    = findViewById(R.id.iobr);
        ioo                     = findViewById(R.id.ioo);
        iog                     = findViewById(R.id.iog);
        iooc                    = findViewById(R.id.iooc);
        iop                     = findViewById(R.id.iop);
        ms                      = findViewById(R.id.ms);
        iopi                    = findViewById(R.id.iopi);
        iogr                    = findViewById(R.id.iogr);
        dc_checked                      = findViewById(R.id.dc_checked);
        iw_checked                      = findViewById(R.id.iw_checked);
        dw_checked                      = findViewById(R.id.dw_checked);
        mg_checked                      = findViewById(R.id.mg_checked);
        ab_checked                      = findViewById(R.id.ab_checked);
        ip_checked                      = findViewById(R.id.ip_checked);
        iob_checked                     = findViewById(R.id.iob_checked);
        ior_checked                     = findViewById(R.id.ior_checked);
        iobr_checked                    = findViewById(R.id.iobr_checked);
        ioo_checked                     = findViewById(R.id.ioo_checked);
        iog_checked                     = findViewById(R.id.iog_checked);
        iooc_checked                    = findViewById(R.id.iooc_checked);
        iop_checked                     = findViewById(R.id.iop_checked);
        ms_checked                      = findViewById(R.id.ms_checked);
        iopi_checked                    = findViewById(R.id.iopi_checked);
        iogr_checked                    = findViewById(R.id.iogr_checked);
        remove_frame                    = findViewById(R.id.remove_frame);
        remove_frame_checked                    = findViewById(R.id.remove_frame_checked);
    }

    /**
     * Scrolls so the row holding the current frame is visible. Each row holds two codes, for
     * example 7 and 8 share row_4. Code 13 has no row, and the pairing goes on from 14, so 14 and
     * 15 map to row_7.
     */
    private void scrollToFrame() {
        // Posting defers the scroll until the view tree has been laid out. Run directly from
        // onCreate, every row's getTop would still be 0 and the scroll would have no effect.
        sv.post(new Runnable() {
            public void run() {
                // For example, frame 9 reaches case 9 and scrolls to row_5.getTop(). Code 13 and
                // any unknown value fall through, since there is no default, and the view stays at
                // the top.
                switch (frame) {
                    case 1:
                    case 2:
                        sv.smoothScrollTo(0, row_1.getTop());
                        break;
                    case 3:
                    case 4:
                        sv.smoothScrollTo(0, row_2.getTop());
                        break;
                    case 5:
                    case 6:
                        sv.smoothScrollTo(0, row_3.getTop());
                        break;
                    case 7:
                    case 8:
                        sv.smoothScrollTo(0, row_4.getTop());
                        break;
                    case 9:
                    case 10:
                        sv.smoothScrollTo(0, row_5.getTop());
                        break;
                    case 11:
                    case 12:
                        sv.smoothScrollTo(0, row_6.getTop());
                        break;
                    case 14:
                    case 15:
                        sv.smoothScrollTo(0, row_7.getTop());
                        break;
                    case 16:
                    case 17:
                        sv.smoothScrollTo(0, row_8.getTop());
                        break;
                }
            }
        });
    }

    /**
     * Hides every mark and then shows only the one for frame, so at most one mark is visible.
     * Hiding all of them first is what clears the previous mark after a click. GONE also removes
     * the mark from layout rather than just making it transparent.
     */
    private void updateUI(){
        dc_checked.setVisibility(View.GONE);
        iw_checked.setVisibility(View.GONE);
        dw_checked.setVisibility(View.GONE);
        mg_checked.setVisibility(View.GONE);
        ab_checked.setVisibility(View.GONE);
        ip_checked.setVisibility(View.GONE);
        iob_checked.setVisibility(View.GONE);
        ior_checked.setVisibility(View.GONE);
        iobr_checked.setVisibility(View.GONE);
        ioo_checked.setVisibility(View.GONE);
        iog_checked.setVisibility(View.GONE);
        iooc_checked.setVisibility(View.GONE);
        iop_checked.setVisibility(View.GONE);
        ms_checked.setVisibility(View.GONE);
        iopi_checked.setVisibility(View.GONE);
        iogr_checked.setVisibility(View.GONE);
        remove_frame_checked.setVisibility(View.GONE);

        // Unlike the scroll switch, this one has a case for 13, so opening with code 13 marks the
        // remove option even though nothing scrolls.
        switch (frame) {
            case 1:
                dc_checked.setVisibility(View.VISIBLE);
                break;
            case 2:
                iw_checked.setVisibility(View.VISIBLE);
                break;
            case 3:
                dw_checked.setVisibility(View.VISIBLE);
                break;
            case 4:
                mg_checked.setVisibility(View.VISIBLE);
                break;
            case 5:
                ab_checked.setVisibility(View.VISIBLE);
                break;
            case 6:
                ip_checked.setVisibility(View.VISIBLE);
                break;
            case 7:
                iob_checked.setVisibility(View.VISIBLE);
                break;
            case 8:
                ior_checked.setVisibility(View.VISIBLE);
                break;
            case 9:
                iobr_checked.setVisibility(View.VISIBLE);
                break;
            case 10:
                ioo_checked.setVisibility(View.VISIBLE);
                break;
            case 11:
                iog_checked.setVisibility(View.VISIBLE);
                break;
            case 12:
                iooc_checked.setVisibility(View.VISIBLE);
                break;
            case 13:
                remove_frame_checked.setVisibility(View.VISIBLE);
                break;
            case 14:
                iop_checked.setVisibility(View.VISIBLE);
                break;
            case 15:
                ms_checked.setVisibility(View.VISIBLE);
                break;
            case 16:
                iopi_checked.setVisibility(View.VISIBLE);
                break;
            case 17:
                iogr_checked.setVisibility(View.VISIBLE);
                break;
        }
    }

    //Perform Action
    private void wiringUI(){

        dc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Assigning frame first keeps the code passed to the listener and the mark drawn
                // by updateUI in agreement.
                frame = 1;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 2;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        dw.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 3;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        mg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 4;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        ab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 5;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        ip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 6;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 7;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        ior.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 8;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iobr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 9;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        ioo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 10;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 11;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iooc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 12;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 14;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        ms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 15;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iopi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 16;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        iogr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 17;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
        // Code 13 is the one value that has a check mark but no scroll row.
        remove_frame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                frame = 13;
                mOnDialogResult.DialogResult(frame);
                updateUI();
            }
        });
    }

}
