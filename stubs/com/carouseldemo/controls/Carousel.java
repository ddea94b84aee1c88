/*
 * Stand-in for the third-party carousel widget, which no registry serves: a plain row of the images
 * that its Items attribute names; tapping one calls the item click listener with its position.
 * Written here from its callers.
 */
package com.carouseldemo.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dordera.openskyradio.R;

public class Carousel extends CarouselAdapter<ImageView> {
    public Carousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Carousel);
        TypedArray items = getResources().obtainTypedArray(a.getResourceId(R.styleable.Carousel_Items, 0));
        for (int i = 0; i < items.length(); i++) {
            final int position = i;
            ImageView item = new ImageView(context);
            item.setImageDrawable(items.getDrawable(i));
            item.setAdjustViewBounds(true);
            item.setOnClickListener(v -> {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(this, v, position, position);
            });
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        items.recycle();
        a.recycle();
    }
}
