/*
 * Binds the item_provider layout: a MaterialCardView root holding a MaterialButton and two
 * TextViews, looked up once so callers read typed fields instead of calling findViewById. Both
 * inflate overloads inflate the layout and hand its root to bind. bind checks each required child
 * in a fixed order and either builds the binding or throws, naming the first ID it could not find.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.item_provider}.
 */
public final class ItemProviderBinding implements ViewBinding {
    /**
     * Kept private and reached only through getRoot, which returns it already typed as a
     * MaterialCardView.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton action;

    @NonNull
    public final TextView desc;

    @NonNull
    public final TextView name;

    /**
     * Private, so bind is the only way to get an instance, and every instance therefore holds four
     * non-null views.
     */
    private ItemProviderBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton action,
            @NonNull TextView desc, @NonNull TextView name) {
        this.rootView = rootView;
        this.action = action;
        this.desc = desc;
        this.name = name;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProviderBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout_ attributes on the layout's root tag are not turned into
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProviderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed with attach false so that its layout params apply to the root, and
        // attaching is done separately. The parent must be non-null when attachToParent is true,
        // or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.item_provider, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProviderBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.action;
            MaterialButton action = ViewBindings.findChildViewById(rootView, id);
            if (action == null) {
                break missingId;
            }

            id = R.id.desc;
            TextView desc = ViewBindings.findChildViewById(rootView, id);
            if (desc == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            // The root must be a MaterialCardView, or this cast throws ClassCastException.
            return new ItemProviderBinding((MaterialCardView) rootView, action, desc, name);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/name".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
