/*
 * Extends TextView so a font file named in XML through the customFontFamily attribute is applied
 * as the typeface. TypefaceCache loads each font from assets and reuses it.
 */
package com.miviria.ionsport.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miviria.ionsport.R;

public class MwTextView extends TextView {
    private static final String TAG = "MwTextView";

    /**
     * Code-only construction reads no attributes, so only the String overload can set the font.
     */
    public MwTextView(Context context) {
        super(context);
    }

    public MwTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFontFamily(context, attrs);
    }

    public MwTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCustomFontFamily(context, attrs);
    }

    private void setCustomFontFamily(Context ctx, AttributeSet atts) {
        TypedArray ta = ctx.obtainStyledAttributes(atts, R.styleable.MwTextView);
        // If the attribute is missing or empty, the default typeface stays.
        String fontName = ta.getString(R.styleable.MwTextView_customFontFamily);

        if(!TextUtils.isEmpty(fontName)) {
            setCustomFontFamily(ctx, fontName);
        }

        // The TypedArray is recycled only after the font name has been read from it.
        ta.recycle();
    }

    /**
     * Keeps the current typeface when the asset cannot be loaded. It returns true in either case.
     */
    public boolean setCustomFontFamily(Context ctx, String fontName) {
        Typeface tf = TypefaceCache.get(ctx, fontName);
        if (tf != null)
            setTypeface(tf);
        return true;
    }
}
