/*
 * Ties one item_error card to typed fields: a MaterialCardView root with error, meta and details
 * texts, a detailsBox container, and copy and details buttons. inflate builds the card, and bind
 * looks up the six views by id, returning a binding only when all are found. The binding holds
 * nothing but these references, so each one belongs to the card it was bound from.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.item_error}.
 */
public final class ItemErrorBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton btnCopy;

    @NonNull
    public final MaterialButton btnDetails;

    @NonNull
    public final TextView details;

    /**
     * Looked up from the card root like details, not from each other, so each is found wherever it
     * sits below the card.
     */
    @NonNull
    public final LinearLayout detailsBox;

    @NonNull
    public final TextView error;

    @NonNull
    public final TextView meta;

    /**
     * Private, so only bind creates instances, each with all six views set.
     */
    private ItemErrorBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnCopy,
            @NonNull MaterialButton btnDetails, @NonNull TextView details,
            @NonNull LinearLayout detailsBox, @NonNull TextView error, @NonNull TextView meta) {
        this.rootView = rootView;
        this.btnCopy = btnCopy;
        this.btnDetails = btnDetails;
        this.details = details;
        this.detailsBox = detailsBox;
        this.error = error;
        this.meta = meta;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemErrorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so that bind gets the card itself. The parent only supplies
        // layout params, and the card is added to it afterwards when asked.
        View root = inflater.inflate(R.layout.item_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemErrorBinding bind(@NonNull View rootView) {
        // Keeps the id last looked up, so that on failure the message names the view that was
        // missing.
        int id;
        missingId:
        {
            id = R.id.btnCopy;
            // Null when nothing below rootView has this id. The first null ends the block and
            // skips the ids after it.
            MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
            if (btnCopy == null) {
                break missingId;
            }

            id = R.id.btnDetails;
            MaterialButton btnDetails = ViewBindings.findChildViewById(rootView, id);
            if (btnDetails == null) {
                break missingId;
            }

            id = R.id.details;
            TextView details = ViewBindings.findChildViewById(rootView, id);
            if (details == null) {
                break missingId;
            }

            id = R.id.detailsBox;
            LinearLayout detailsBox = ViewBindings.findChildViewById(rootView, id);
            if (detailsBox == null) {
                break missingId;
            }

            id = R.id.error;
            TextView error = ViewBindings.findChildViewById(rootView, id);
            if (error == null) {
                break missingId;
            }

            id = R.id.meta;
            TextView meta = ViewBindings.findChildViewById(rootView, id);
            if (meta == null) {
                break missingId;
            }

            // The root must be a MaterialCardView, or this cast throws ClassCastException.
            return new ItemErrorBinding((MaterialCardView) rootView, btnCopy, btnDetails, details, detailsBox, error, meta);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/meta".
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here keeps every @NonNull field of a returned binding non-null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
