/*
 * Shows a person's picture as a square whose size is given in dp, and labels it with the full name
 * for screen readers.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A person's photo (or the person's colour when there is none) at a given size in dp.
 */
public class PersonImageView extends ImageView {
    public PersonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPerson(IPEPerson person, int sizeDp) {
        // Rounded to whole pixels: 40 dp at density 2.0 gives 80 px. The person must not be null.
        int size = Math.round(UiUtil.convertDPtoPX(getContext(), sizeDp));
        // The size is applied only when layout params already exist; before that, the view keeps
        // its own size.
        if (getLayoutParams() != null) {
            getLayoutParams().width = size;
            getLayoutParams().height = size;
        }
        setContentDescription(person.getFullname());
        setImageBitmap(person.getPhoto(getContext(), true));
    }
}
