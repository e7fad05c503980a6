/*
 * An AppCompatEditText that, after normal drawing, draws a thin light-gray vertical line along its
 * right edge whenever it contains text. An empty field draws nothing extra.
 */
package com.ixribex.am.widght;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.ixribex.accountmanager.R;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (getText().length() == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        Paint paint = getPaint();
        paint.setColor(getContext().getResources().getColor(R.color.color_text_light_gray));
        // An x of width minus 1 puts the line on the last visible pixel column.
        canvas.drawLine(width - 1, 0, width - 1, height - 1, paint);
    }
}
