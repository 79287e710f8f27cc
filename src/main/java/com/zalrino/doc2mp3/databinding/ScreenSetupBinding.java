/*
 * Connects the views of the screen_setup layout to typed fields, giving callers direct references
 * to the thirty-four required children. The inflate overloads build the tree from
 * R.layout.screen_setup and pass its root to bind, which resolves each id in alphabetical order of
 * the field names. The constructor is reached only if every lookup found a view; otherwise bind
 * throws naming the first id, in that order, that was not found. The object keeps only final
 * references and holds no state beyond them, so it can be read from anywhere the views themselves
 * may be touched.
 */
package com.zalrino.doc2mp3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;
import com.zalrino.doc2mp3.R;
import com.zalrino.doc2mp3.ui.WaveView;

/**
 * ViewBinding for {@code R.layout.screen_setup}.
 */
public final class ScreenSetupBinding implements ViewBinding {
    /**
     * Typed as LinearLayout so getRoot returns that class; bind casts its argument to it, so the
     * layout's root element must be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * advBox and advHeader are both LinearLayouts bound by their own ids; the binding does not
     * check how they are nested relative to each other or to advChevron.
     */
    @NonNull
    public final LinearLayout advBox;

    @NonNull
    public final ImageView advChevron;

    @NonNull
    public final LinearLayout advHeader;

    /**
     * Bound as LinearProgressIndicator; a view with this id of any other class makes bind throw
     * ClassCastException at the lookup.
     */
    @NonNull
    public final LinearProgressIndicator analyzeBar;

    @NonNull
    public final ImageButton btnBack;

    /**
     * Each public field is final and non-null: the constructor is private and bind calls it only
     * once all thirty-four views are found.
     */
    @NonNull
    public final MaterialButton btnConvert;

    @NonNull
    public final ImageButton btnSample;

    @NonNull
    public final MaterialButton btnTtsSettings;

    @NonNull
    public final TextView chipEstimate;

    @NonNull
    public final TextView chipLang;

    @NonNull
    public final TextView fileError;

    @NonNull
    public final ImageView fileIcon;

    @NonNull
    public final TextView fileName;

    @NonNull
    public final TextView fileStats;

    @NonNull
    public final TextView fileType;

    /**
     * langAr, langAuto and langEn are bound separately from langGroup; the binding only finds them
     * by id and does not check that they sit inside that group.
     */
    @NonNull
    public final MaterialButton langAr;

    @NonNull
    public final MaterialButton langAuto;

    @NonNull
    public final MaterialButton langEn;

    /**
     * Both toggle groups are plain MaterialButtonToggleGroup references; which button is checked
     * is read from the group at run time, not stored here.
     */
    @NonNull
    public final MaterialButtonToggleGroup langGroup;

    /**
     * qHigh, qNormal and qSmall are likewise bound separately from the quality group that follows,
     * each by its own id.
     */
    @NonNull
    public final MaterialButton qHigh;

    @NonNull
    public final MaterialButton qNormal;

    @NonNull
    public final MaterialButton qSmall;

    @NonNull
    public final MaterialButtonToggleGroup quality;

    /**
     * sampleWave is a WaveView from the app's ui package, the only custom view type in this
     * binding.
     */
    @NonNull
    public final WaveView sampleWave;

    /**
     * sliderPitch and sliderRate are Material Slider views; the binding holds the references only
     * and sets no values, ranges or listeners.
     */
    @NonNull
    public final Slider sliderPitch;

    @NonNull
    public final Slider sliderRate;

    /**
     * The txt fields are plain TextViews bound independently of the sliders and toggle groups;
     * nothing here keeps their text in step with those controls.
     */
    @NonNull
    public final TextView txtPitch;

    @NonNull
    public final TextView txtQuality;

    @NonNull
    public final TextView txtSample;

    @NonNull
    public final TextView txtSpeed;

    /**
     * voiceCard is a MaterialCardView; voiceEngine, voiceName and voiceWarn are bound by their own
     * ids, and the binding does not check that they lie inside the card.
     */
    @NonNull
    public final MaterialCardView voiceCard;

    @NonNull
    public final TextView voiceEngine;

    @NonNull
    public final TextView voiceName;

    @NonNull
    public final TextView voiceWarn;

    /**
     * Assigns the references as given with no checks; the guarantee that none is null comes
     * entirely from bind, its only caller.
     */
    private ScreenSetupBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout advBox,
            @NonNull ImageView advChevron, @NonNull LinearLayout advHeader,
            @NonNull LinearProgressIndicator analyzeBar, @NonNull ImageButton btnBack,
            @NonNull MaterialButton btnConvert, @NonNull ImageButton btnSample,
            @NonNull MaterialButton btnTtsSettings, @NonNull TextView chipEstimate,
            @NonNull TextView chipLang, @NonNull TextView fileError, @NonNull ImageView fileIcon,
            @NonNull TextView fileName, @NonNull TextView fileStats, @NonNull TextView fileType,
            @NonNull MaterialButton langAr, @NonNull MaterialButton langAuto,
            @NonNull MaterialButton langEn, @NonNull MaterialButtonToggleGroup langGroup,
            @NonNull MaterialButton qHigh, @NonNull MaterialButton qNormal,
            @NonNull MaterialButton qSmall, @NonNull MaterialButtonToggleGroup quality,
            @NonNull WaveView sampleWave, @NonNull Slider sliderPitch, @NonNull Slider sliderRate,
            @NonNull TextView txtPitch, @NonNull TextView txtQuality, @NonNull TextView txtSample,
            @NonNull TextView txtSpeed, @NonNull MaterialCardView voiceCard,
            @NonNull TextView voiceEngine, @NonNull TextView voiceName,
            @NonNull TextView voiceWarn) {
        this.rootView = rootView;
        this.advBox = advBox;
        this.advChevron = advChevron;
        this.advHeader = advHeader;
        this.analyzeBar = analyzeBar;
        this.btnBack = btnBack;
        this.btnConvert = btnConvert;
        this.btnSample = btnSample;
        this.btnTtsSettings = btnTtsSettings;
        this.chipEstimate = chipEstimate;
        this.chipLang = chipLang;
        this.fileError = fileError;
        this.fileIcon = fileIcon;
        this.fileName = fileName;
        this.fileStats = fileStats;
        this.fileType = fileType;
        this.langAr = langAr;
        this.langAuto = langAuto;
        this.langEn = langEn;
        this.langGroup = langGroup;
        this.qHigh = qHigh;
        this.qNormal = qNormal;
        this.qSmall = qSmall;
        this.quality = quality;
        this.sampleWave = sampleWave;
        this.sliderPitch = sliderPitch;
        this.sliderRate = sliderRate;
        this.txtPitch = txtPitch;
        this.txtQuality = txtQuality;
        this.txtSample = txtSample;
        this.txtSpeed = txtSpeed;
        this.voiceCard = voiceCard;
        this.voiceEngine = voiceEngine;
        this.voiceName = voiceName;
        this.voiceWarn = voiceWarn;
    }

    /**
     * Returns the exact root that bind received, so every view in the public fields lies below it.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so layout params declared on the layout's root are not applied
     * until the root is added to a container.
     */
    @NonNull
    public static ScreenSetupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; with true and null, addView is called
     * on null and throws NullPointerException.
     */
    @NonNull
    public static ScreenSetupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // false is passed even when attaching so the inflater returns the layout's root instead of
        // parent; a non-null parent still gives the root matching layout params.
        View root = inflater.inflate(R.layout.screen_setup, parent, false);
        // Attaching is done by hand after inflation, so bind always gets the layout's own root
        // rather than the container.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding follows the attach, so a missing view throws after the root has already been
        // placed in parent.
        return bind(root);
    }

    /**
     * Accepts any View, but the cast at the return needs a LinearLayout and each lookup needs its
     * id somewhere below this view.
     */
    @NonNull
    public static ScreenSetupBinding bind(@NonNull View rootView) {
        // Updated before each lookup so that after a break it names the view that failed; it is
        // read only on the failure path.
        int id;
        // Every break leaves the block past the return and falls into the exception; the block
        // ends normally only through that return.
        missingId:
        {
            id = R.id.advBox;
            // The generic lookup takes its type from the declared local; an existing view with
            // this id but another class throws ClassCastException here instead of yielding null.
            LinearLayout advBox = ViewBindings.findChildViewById(rootView, id);
            if (advBox == null) {
                break missingId;
            }

            id = R.id.advChevron;
            ImageView advChevron = ViewBindings.findChildViewById(rootView, id);
            if (advChevron == null) {
                break missingId;
            }

            id = R.id.advHeader;
            LinearLayout advHeader = ViewBindings.findChildViewById(rootView, id);
            if (advHeader == null) {
                break missingId;
            }

            id = R.id.analyzeBar;
            LinearProgressIndicator analyzeBar = ViewBindings.findChildViewById(rootView, id);
            if (analyzeBar == null) {
                break missingId;
            }

            id = R.id.btnBack;
            ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnConvert;
            MaterialButton btnConvert = ViewBindings.findChildViewById(rootView, id);
            if (btnConvert == null) {
                break missingId;
            }

            id = R.id.btnSample;
            ImageButton btnSample = ViewBindings.findChildViewById(rootView, id);
            if (btnSample == null) {
                break missingId;
            }

            id = R.id.btnTtsSettings;
            MaterialButton btnTtsSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnTtsSettings == null) {
                break missingId;
            }

            // chipEstimate and chipLang are typed as TextView, so any view with these ids that is
            // a TextView or a subclass of it passes the lookup.
            id = R.id.chipEstimate;
            TextView chipEstimate = ViewBindings.findChildViewById(rootView, id);
            if (chipEstimate == null) {
                break missingId;
            }

            id = R.id.chipLang;
            TextView chipLang = ViewBindings.findChildViewById(rootView, id);
            if (chipLang == null) {
                break missingId;
            }

            id = R.id.fileError;
            TextView fileError = ViewBindings.findChildViewById(rootView, id);
            if (fileError == null) {
                break missingId;
            }

            id = R.id.fileIcon;
            ImageView fileIcon = ViewBindings.findChildViewById(rootView, id);
            if (fileIcon == null) {
                break missingId;
            }

            id = R.id.fileName;
            TextView fileName = ViewBindings.findChildViewById(rootView, id);
            if (fileName == null) {
                break missingId;
            }

            id = R.id.fileStats;
            TextView fileStats = ViewBindings.findChildViewById(rootView, id);
            if (fileStats == null) {
                break missingId;
            }

            id = R.id.fileType;
            TextView fileType = ViewBindings.findChildViewById(rootView, id);
            if (fileType == null) {
                break missingId;
            }

            // Lookups follow alphabetical order of field names, not the layout's nesting: langAr,
            // langAuto and langEn are checked before langGroup.
            id = R.id.langAr;
            MaterialButton langAr = ViewBindings.findChildViewById(rootView, id);
            if (langAr == null) {
                break missingId;
            }

            id = R.id.langAuto;
            MaterialButton langAuto = ViewBindings.findChildViewById(rootView, id);
            if (langAuto == null) {
                break missingId;
            }

            id = R.id.langEn;
            MaterialButton langEn = ViewBindings.findChildViewById(rootView, id);
            if (langEn == null) {
                break missingId;
            }

            // Because the group is checked after its buttons, if langGroup and langEn were both
            // missing, the break at langEn fires first and only langEn is named.
            id = R.id.langGroup;
            MaterialButtonToggleGroup langGroup = ViewBindings.findChildViewById(rootView, id);
            if (langGroup == null) {
                break missingId;
            }

            id = R.id.qHigh;
            MaterialButton qHigh = ViewBindings.findChildViewById(rootView, id);
            if (qHigh == null) {
                break missingId;
            }

            id = R.id.qNormal;
            MaterialButton qNormal = ViewBindings.findChildViewById(rootView, id);
            if (qNormal == null) {
                break missingId;
            }

            id = R.id.qSmall;
            MaterialButton qSmall = ViewBindings.findChildViewById(rootView, id);
            if (qSmall == null) {
                break missingId;
            }

            // The quality group is checked after qHigh, qNormal and qSmall, so a missing button is
            // reported ahead of a missing group.
            id = R.id.quality;
            MaterialButtonToggleGroup quality = ViewBindings.findChildViewById(rootView, id);
            if (quality == null) {
                break missingId;
            }

            id = R.id.sampleWave;
            WaveView sampleWave = ViewBindings.findChildViewById(rootView, id);
            if (sampleWave == null) {
                break missingId;
            }

            // sliderPitch comes before sliderRate; if both ids were absent the message would name
            // sliderPitch only.
            id = R.id.sliderPitch;
            Slider sliderPitch = ViewBindings.findChildViewById(rootView, id);
            if (sliderPitch == null) {
                break missingId;
            }

            id = R.id.sliderRate;
            Slider sliderRate = ViewBindings.findChildViewById(rootView, id);
            if (sliderRate == null) {
                break missingId;
            }

            id = R.id.txtPitch;
            TextView txtPitch = ViewBindings.findChildViewById(rootView, id);
            if (txtPitch == null) {
                break missingId;
            }

            id = R.id.txtQuality;
            TextView txtQuality = ViewBindings.findChildViewById(rootView, id);
            if (txtQuality == null) {
                break missingId;
            }

            id = R.id.txtSample;
            TextView txtSample = ViewBindings.findChildViewById(rootView, id);
            if (txtSample == null) {
                break missingId;
            }

            id = R.id.txtSpeed;
            TextView txtSpeed = ViewBindings.findChildViewById(rootView, id);
            if (txtSpeed == null) {
                break missingId;
            }

            id = R.id.voiceCard;
            MaterialCardView voiceCard = ViewBindings.findChildViewById(rootView, id);
            if (voiceCard == null) {
                break missingId;
            }

            id = R.id.voiceEngine;
            TextView voiceEngine = ViewBindings.findChildViewById(rootView, id);
            if (voiceEngine == null) {
                break missingId;
            }

            id = R.id.voiceName;
            TextView voiceName = ViewBindings.findChildViewById(rootView, id);
            if (voiceName == null) {
                break missingId;
            }

            id = R.id.voiceWarn;
            TextView voiceWarn = ViewBindings.findChildViewById(rootView, id);
            if (voiceWarn == null) {
                break missingId;
            }

            // Reached only when all thirty-four lookups returned views; the root's cast to
            // LinearLayout happens here, after all child checks.
            return new ScreenSetupBinding((LinearLayout) rootView, advBox, advChevron, advHeader, analyzeBar, btnBack, btnConvert, btnSample, btnTtsSettings, chipEstimate, chipLang, fileError, fileIcon, fileName, fileStats, fileType, langAr, langAuto, langEn, langGroup, qHigh, qNormal, qSmall, quality, sampleWave, sliderPitch, sliderRate, txtPitch, txtQuality, txtSample, txtSpeed, voiceCard, voiceEngine, voiceName, voiceWarn);
        }
        // getResourceName returns package:type/entry, for example
        // "com.zalrino.doc2mp3:id/voiceWarn", so the failure names the exact view.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is unchecked, so neither bind nor the inflate overloads declare it;
        // callers that want to recover must catch it themselves.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
