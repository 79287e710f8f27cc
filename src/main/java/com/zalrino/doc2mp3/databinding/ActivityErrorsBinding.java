/*
 * Ties the views of the activity_errors layout to typed fields. Both inflate methods inflate the
 * layout and pass its root to bind, which looks up the back, clear, copy-all, empty and list views
 * by id and keeps them with the LinearLayout root. bind returns only when every view is found, so
 * each field can be used without a null check.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.activity_errors}.
 */
public final class ActivityErrorsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final MaterialButton btnClear;

    @NonNull
    public final MaterialButton btnCopyAll;

    @NonNull
    public final TextView empty;

    @NonNull
    public final LinearLayout list;

    /**
     * Private, so bind is the only way to build one, and every instance has all six views set.
     */
    private ActivityErrorsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
            @NonNull MaterialButton btnClear, @NonNull MaterialButton btnCopyAll,
            @NonNull TextView empty, @NonNull LinearLayout list) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnClear = btnClear;
        this.btnCopyAll = btnCopyAll;
        this.empty = empty;
        this.list = list;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityErrorsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityErrorsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when there is a parent. The parent only lends its layout
        // params, and bind must receive the layout's own root, which inflate would not return if
        // it attached the view itself.
        View root = inflater.inflate(R.layout.activity_errors, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityErrorsBinding bind(@NonNull View rootView) {
        // Keeps the id last looked up, so after a failed lookup it still names the missing view.
        int id;
        missingId:
        {
            id = R.id.btnBack;
            // Null when no view below rootView has this id. The first null leaves the block at
            // once, and the later ids are not searched.
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnClear;
            MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
            if (btnClear == null) {
                break missingId;
            }

            id = R.id.btnCopyAll;
            MaterialButton btnCopyAll = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyAll == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            id = R.id.list;
            LinearLayout list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new ActivityErrorsBinding((LinearLayout) rootView, btnBack, btnClear, btnCopyAll, empty, list);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/list".
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view fails here, so no field marked @NonNull is ever left null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
