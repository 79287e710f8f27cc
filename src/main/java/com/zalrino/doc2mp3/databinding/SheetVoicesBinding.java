/*
 * Connects the views of the sheet_voices layout to typed fields for callers. The inflate overloads
 * build the tree from R.layout.sheet_voices and pass its root to bind, which finds eight required
 * child views by id in alphabetical order. Only when all are present does it build the binding;
 * the first missing id ends the search and is named in a thrown exception. Fields are final, so a
 * binding always refers to the same views.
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
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.zalrino.doc2mp3.R;

/**
 * ViewBinding for {@code R.layout.sheet_voices}.
 */
public final class SheetVoicesBinding implements ViewBinding {
    /**
     * Private and typed as NestedScrollView so getRoot returns that class; bind's cast requires
     * the given root to be one.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final MaterialButton btnInstallData;

    @NonNull
    public final MaterialButton btnSysSettings;

    @NonNull
    public final TextView emptyNote;

    @NonNull
    public final ChipGroup engineChips;

    @NonNull
    public final ChipGroup langChips;

    /**
     * loading is a LinearProgressIndicator; the binding neither shows nor hides it and leaves its
     * visibility as the layout set it.
     */
    @NonNull
    public final LinearProgressIndicator loading;

    /**
     * providerList and voiceList are LinearLayouts held as references only; the binding adds no
     * children to them.
     */
    @NonNull
    public final LinearLayout providerList;

    @NonNull
    public final LinearLayout voiceList;

    /**
     * Only bind calls this private constructor, and only with views that were all found, so no
     * field is ever null.
     */
    private SheetVoicesBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnInstallData,
            @NonNull MaterialButton btnSysSettings, @NonNull TextView emptyNote,
            @NonNull ChipGroup engineChips, @NonNull ChipGroup langChips,
            @NonNull LinearProgressIndicator loading, @NonNull LinearLayout providerList,
            @NonNull LinearLayout voiceList) {
        this.rootView = rootView;
        this.btnInstallData = btnInstallData;
        this.btnSysSettings = btnSysSettings;
        this.emptyNote = emptyNote;
        this.engineChips = engineChips;
        this.langChips = langChips;
        this.loading = loading;
        this.providerList = providerList;
        this.voiceList = voiceList;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetVoicesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent true needs a non-null parent, otherwise addView is called on null and throws
     * NullPointerException.
     */
    @NonNull
    public static SheetVoicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false keeps the inflater from attaching, so it returns the layout's root; a non-null
        // parent still supplies layout params for that root.
        View root = inflater.inflate(R.layout.sheet_voices, parent, false);
        // The root is added by hand so bind gets the layout's root, and any missing-view failure
        // happens after the add.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The given view must be a NestedScrollView holding all eight ids below it; another root type
     * throws ClassCastException at the return.
     */
    @NonNull
    public static SheetVoicesBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            // Each break records the failing id and skips straight past the return to the
            // exception below.
            id = R.id.btnInstallData;
            MaterialButton btnInstallData = ViewBindings.findChildViewById(rootView, id);
            if (btnInstallData == null) {
                break missingId;
            }

            id = R.id.btnSysSettings;
            MaterialButton btnSysSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSysSettings == null) {
                break missingId;
            }

            id = R.id.emptyNote;
            TextView emptyNote = ViewBindings.findChildViewById(rootView, id);
            if (emptyNote == null) {
                break missingId;
            }

            id = R.id.engineChips;
            // engineChips and langChips are both ChipGroups; if both were missing, engineChips
            // comes first and is the only one named.
            ChipGroup engineChips = ViewBindings.findChildViewById(rootView, id);
            if (engineChips == null) {
                break missingId;
            }

            id = R.id.langChips;
            ChipGroup langChips = ViewBindings.findChildViewById(rootView, id);
            if (langChips == null) {
                break missingId;
            }

            id = R.id.loading;
            LinearProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.providerList;
            LinearLayout providerList = ViewBindings.findChildViewById(rootView, id);
            if (providerList == null) {
                break missingId;
            }

            id = R.id.voiceList;
            LinearLayout voiceList = ViewBindings.findChildViewById(rootView, id);
            if (voiceList == null) {
                break missingId;
            }

            // Reached only when every lookup returned a view; the cast of the root happens here,
            // after all child checks.
            return new SheetVoicesBinding((NestedScrollView) rootView, btnInstallData, btnSysSettings, emptyNote, engineChips, langChips, loading, providerList, voiceList);
        }
        // The message gives the full resource name, for example
        // "com.zalrino.doc2mp3:id/voiceList".
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is unchecked, so bind and inflate declare nothing and callers must
        // catch it explicitly to recover.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
