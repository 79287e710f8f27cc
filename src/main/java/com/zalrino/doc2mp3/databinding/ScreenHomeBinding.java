/*
 * Binds the screen_home layout, whose root is a NestedScrollView containing an errors
 * MaterialButton, a MaterialCardView named pickCard, a LinearLayout named recentList and a
 * recentTitle TextView. inflate builds the view tree and passes its root to bind. bind finds the
 * four children in that order and returns them as public final fields, or throws a
 * NullPointerException naming the first ID it does not find.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.screen_home}.
 */
public final class ScreenHomeBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final MaterialButton btnErrors;

    /**
     * A child card, distinct from the root, which in this layout is a NestedScrollView rather than
     * a card.
     */
    @NonNull
    public final MaterialCardView pickCard;

    /**
     * Typed as LinearLayout, so a view with this ID that is some other ViewGroup fails the cast in
     * bind.
     */
    @NonNull
    public final LinearLayout recentList;

    @NonNull
    public final TextView recentTitle;

    private ScreenHomeBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnErrors,
            @NonNull MaterialCardView pickCard, @NonNull LinearLayout recentList,
            @NonNull TextView recentTitle) {
        this.rootView = rootView;
        this.btnErrors = btnErrors;
        this.pickCard = pickCard;
        this.recentList = recentList;
        this.recentTitle = recentTitle;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScreenHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.screen_home, parent, false);
        // Requires a non-null parent when attachToParent is true. When attachToParent is false, a
        // given parent still supplies the layout params for the scroll view root.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScreenHomeBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.btnErrors;
            MaterialButton btnErrors = ViewBindings.findChildViewById(rootView, id);
            if (btnErrors == null) {
                break missingId;
            }

            id = R.id.pickCard;
            MaterialCardView pickCard = ViewBindings.findChildViewById(rootView, id);
            if (pickCard == null) {
                break missingId;
            }

            id = R.id.recentList;
            LinearLayout recentList = ViewBindings.findChildViewById(rootView, id);
            if (recentList == null) {
                break missingId;
            }

            id = R.id.recentTitle;
            TextView recentTitle = ViewBindings.findChildViewById(rootView, id);
            if (recentTitle == null) {
                break missingId;
            }

            // The root must be a NestedScrollView, or this cast throws ClassCastException. All
            // four children have already been found by this point, so a wrong root type is
            // reported only after the lookups succeed.
            return new ScreenHomeBinding((NestedScrollView) rootView, btnErrors, pickCard, recentList, recentTitle);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/recentTitle".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
