package org.obdevik.deco.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import org.obdevik.deco.android.R;

/**
 * Extends TextView to add a custom attribute to specify the name of the
 * typeface to load. This allows the use of 3rd party typefaces in layout.
 * <p/>
 * <p/>
 * <pre>
 * {@code
 * <org.obdevik.deco.android.ui.CustomTypefaceTextView
 *     android:id="@+id/footer_text"
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content"
 *     android:layout_alignParentBottom="true"
 *     android:layout_centerInParent="true"
 *     android:gravity="bottom"
 *     android:paddingBottom="1dp"
 *     android:paddingLeft="@dimen/space_1x"
 *     android:paddingRight="@dimen/space_1x"
 *     android:text="@string/app_footer"
 *     android:textColor="@color/dark_gray"
 *     android:textSize="@dimen/text_small"
 *     role:typeface="BPreplay"/>
 * }
 * </pre>
 */
public final class CustomTypefaceTextView extends TextView {
    private static final boolean DEBUG = false;

    private static final String LOGTAG = CustomTypefaceTextView.class.getSimpleName();

    /**
     * Passes null attrs, so no typeface name is found and the default typeface is applied with an
     * error log.
     */
    public CustomTypefaceTextView(Context context) {
        super(context, null);
        setTypeface(context, null);
    }

    public CustomTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(context, attrs);
    }

    public CustomTypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(context, attrs);
    }

    /**
     * Sets the typeface specified by the custom attribute.
     */
    private void setTypeface(Context context, AttributeSet attrs) {
        Typeface typeface = Typeface.DEFAULT;

        // Uses the view's own context, not the one passed in; attrs may be null, giving an array
        // with no values.
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.CustomTypefaceTextView);

        String fontName = a.getString(R.styleable.CustomTypefaceTextView_typeface);
        // Recycled right after reading, so the array must not be touched past this point.
        a.recycle();


        // A name that is found but has no matching .ttf or .otf asset fails the whole view
        // inflation, while a missing name only logs and falls back.
        if (fontName != null) {
            // Use the typeface already loaded, if possible.
            typeface = TypefaceManager.getTypeface(fontName);

            // Otherwise, pull the font from the app bundle
            if (typeface == null) {
                // Also stores the result in the shared cache, so later views with the same name
                // skip the asset lookup.
                typeface = TypefaceManager.loadTypeface(context, fontName);

                if (typeface == null) {
                    throw new RuntimeException("Missing font file.");
                }
            }
        } else {
            // Falls through to Typeface.DEFAULT set above.
            Log.e(LOGTAG, "Missing typeface.");
        }

        setTypeface(typeface);
    }
}
