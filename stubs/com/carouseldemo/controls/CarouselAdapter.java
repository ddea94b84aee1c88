/*
 * Stand-in for the third-party carousel widget's adapter view, which no registry serves: only what
 * the launcher calls, the item click listener. Written here from its callers.
 */
package com.carouseldemo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class CarouselAdapter<T> extends LinearLayout {
    public interface OnItemClickListener {
        void onItemClick(CarouselAdapter<?> parent, View view, int position, long id);
    }

    OnItemClickListener onItemClickListener;

    public CarouselAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
