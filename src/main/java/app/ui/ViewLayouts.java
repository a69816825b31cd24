/*
 * Adjusts a view's layout parameters: margins, a fixed width or height, or a size that keeps the
 * aspect ratio and is scaled to a fraction of the screen. Each method edits the view's current
 * LayoutParams and writes them back with setLayoutParams so the change is laid out. Sizes are in
 * pixels, and screen sizes come from DisplayUtils.
 */
package app.ui;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

public class ViewLayouts {
    /**
     * Margins change only for LinearLayout, RelativeLayout or FrameLayout params. Any other params
     * type passes through every check unchanged but is still written back.
     */
    public static void setViewMargins(View view, int aLeftMarginPx, int aTopMarginPx, int aRightMarginPx, int aBottomMarginPx) {
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).leftMargin = aLeftMarginPx;
        }
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).leftMargin = aLeftMarginPx;
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).leftMargin = aLeftMarginPx;
        }

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).topMargin = aTopMarginPx;
        }
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).topMargin = aTopMarginPx;
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).topMargin = aTopMarginPx;
        }

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).rightMargin = aRightMarginPx;
        }
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).rightMargin = aRightMarginPx;
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).rightMargin = aRightMarginPx;
        }

        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).bottomMargin = aBottomMarginPx;
        }
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).bottomMargin = aBottomMarginPx;
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).bottomMargin = aBottomMarginPx;
        }

        // setLayoutParams is needed after editing the fields in place because it requests a new
        // layout.
        view.setLayoutParams(params);
    }

    /**
     * The view must already have LayoutParams. aWidth may be a pixel size or a constant such as
     * MATCH_PARENT.
     */
    public static void setViewWidth(View view, int aWidth) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = aWidth;
        view.setLayoutParams(params);
    }

    public static void setViewHeight(View view, int aHeight) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = aHeight;
        view.setLayoutParams(params);
    }

    /**
     * Fits a box with the aspect ratio originalWidth:originalHeight inside percentage of the
     * screen. On a 1080x1920 screen, 400x300 at 0.8 gives width 864 and height 648, which fits
     * under 1536. On a 1920x1080 screen, 1000x900 at 0.8 first gives 1536x1382.4; that exceeds 864
     * in height, so the height is clamped to 864 and the width becomes 960.
     */
    public static void scaleView(View view, double originalWidth, double originalHeight, double percentage) {
        int actualScreenWidth = DisplayUtils.getScreenWidthPx();
        int actualScreenHeight = DisplayUtils.getScreenHeightPx();

        double dialogWidth = 0;
        double dialogHeight = 0;
        // Equal sides take the portrait branch, which sizes from the height first.
        if (originalWidth > originalHeight) {
            // wider
            dialogWidth = (actualScreenWidth * percentage);
            dialogHeight = (originalHeight * dialogWidth) / originalWidth;
            if (dialogHeight > actualScreenHeight * percentage) {
                dialogHeight = (actualScreenHeight) * percentage;
                dialogWidth = (originalWidth * dialogHeight) / originalHeight;
            }
        } else {
            // portrait
            dialogHeight = (actualScreenHeight * percentage);
            dialogWidth = (originalWidth * dialogHeight) / originalHeight;
            if (dialogWidth > actualScreenWidth * percentage) {
                dialogWidth = (actualScreenWidth) * percentage;
                dialogHeight = (originalHeight * dialogWidth) / originalWidth;
            }
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The sizes are rounded to the nearest pixel, not truncated.
        params.width = (int) Math.round(dialogWidth);
        params.height = (int) Math.round(dialogHeight);
        view.setLayoutParams(params);
    }

    public static void scaleDialogView(Dialog aDlg, double width, double height, double scale) {
        // Resizes the first child of the dialog's decor view rather than the window itself.
        View view = ((ViewGroup) aDlg.getWindow().getDecorView()).getChildAt(0);
        scaleView(view, width, height, scale);
    }

    public static void fixRadioPadding(RadioButton radioButton) {
        // Only on API 16 and lower, adds 32 dp to the left padding (64 px at density 2.0); the
        // other sides and newer versions are left unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            radioButton.setPadding(
                    radioButton.getPaddingLeft()+DisplayUtils.dpToPx(32),
                    radioButton.getPaddingTop(),
                    radioButton.getPaddingRight(),
                    radioButton.getPaddingBottom());
        }
    }
}
