// Written by hand in the form view binding generates from res/layout/fragment_onboarding_page.xml.
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import de.pelrivo.webapp.library.R;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Typed handles to the onboarding page layout's root FrameLayout, its background image and thirty
 * button images; bind resolves all of them at once, so a binding either holds every view or is
 * never created.
 */
public final class FragmentOnboardingPageBinding implements ViewBinding {
  /**
   * Returned by getRoot; the cast in bind fixes its type, so the layout's root element must stay a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up first in bind, so when it and any button are both missing, the exception names this
   * view.
   */
  @NonNull
  public final ImageView onboardingBackgroundImage;

  /**
   * The button fields, constructor parameters, assignments and lookups all follow one order; a
   * view added to the layout needs a field, a parameter, an assignment and a lookup step at
   * matching positions.
   */
  @NonNull
  public final ImageView onboardingButton105;

  @NonNull
  public final ImageView onboardingButton205;

  @NonNull
  public final ImageView onboardingButton305;

  @NonNull
  public final ImageView onboardingButton110;

  @NonNull
  public final ImageView onboardingButton210;

  @NonNull
  public final ImageView onboardingButton310;

  @NonNull
  public final ImageView onboardingButton120;

  @NonNull
  public final ImageView onboardingButton220;

  @NonNull
  public final ImageView onboardingButton320;

  @NonNull
  public final ImageView onboardingButton130;

  @NonNull
  public final ImageView onboardingButton230;

  @NonNull
  public final ImageView onboardingButton330;

  @NonNull
  public final ImageView onboardingButton140;

  @NonNull
  public final ImageView onboardingButton240;

  @NonNull
  public final ImageView onboardingButton340;

  @NonNull
  public final ImageView onboardingButton150;

  @NonNull
  public final ImageView onboardingButton250;

  @NonNull
  public final ImageView onboardingButton350;

  @NonNull
  public final ImageView onboardingButton160;

  @NonNull
  public final ImageView onboardingButton260;

  @NonNull
  public final ImageView onboardingButton360;

  @NonNull
  public final ImageView onboardingButton170;

  @NonNull
  public final ImageView onboardingButton270;

  @NonNull
  public final ImageView onboardingButton370;

  @NonNull
  public final ImageView onboardingButton180;

  @NonNull
  public final ImageView onboardingButton280;

  @NonNull
  public final ImageView onboardingButton380;

  @NonNull
  public final ImageView onboardingButton190;

  @NonNull
  public final ImageView onboardingButton290;

  /**
   * Last field and last lookup; a layout missing only this view still makes bind throw.
   */
  @NonNull
  public final ImageView onboardingButton390;

  /**
   * Private, so only bind creates a binding, and only after every view was found.
   */
  private FragmentOnboardingPageBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView onboardingBackgroundImage,
      @NonNull ImageView onboardingButton105,
      @NonNull ImageView onboardingButton205,
      @NonNull ImageView onboardingButton305,
      @NonNull ImageView onboardingButton110,
      @NonNull ImageView onboardingButton210,
      @NonNull ImageView onboardingButton310,
      @NonNull ImageView onboardingButton120,
      @NonNull ImageView onboardingButton220,
      @NonNull ImageView onboardingButton320,
      @NonNull ImageView onboardingButton130,
      @NonNull ImageView onboardingButton230,
      @NonNull ImageView onboardingButton330,
      @NonNull ImageView onboardingButton140,
      @NonNull ImageView onboardingButton240,
      @NonNull ImageView onboardingButton340,
      @NonNull ImageView onboardingButton150,
      @NonNull ImageView onboardingButton250,
      @NonNull ImageView onboardingButton350,
      @NonNull ImageView onboardingButton160,
      @NonNull ImageView onboardingButton260,
      @NonNull ImageView onboardingButton360,
      @NonNull ImageView onboardingButton170,
      @NonNull ImageView onboardingButton270,
      @NonNull ImageView onboardingButton370,
      @NonNull ImageView onboardingButton180,
      @NonNull ImageView onboardingButton280,
      @NonNull ImageView onboardingButton380,
      @NonNull ImageView onboardingButton190,
      @NonNull ImageView onboardingButton290,
      @NonNull ImageView onboardingButton390) {
    // Plain assignments without checks, since bind passes only views it found.
    this.rootView = rootView;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingButton105 = onboardingButton105;
    this.onboardingButton205 = onboardingButton205;
    this.onboardingButton305 = onboardingButton305;
    this.onboardingButton110 = onboardingButton110;
    this.onboardingButton210 = onboardingButton210;
    this.onboardingButton310 = onboardingButton310;
    this.onboardingButton120 = onboardingButton120;
    this.onboardingButton220 = onboardingButton220;
    this.onboardingButton320 = onboardingButton320;
    this.onboardingButton130 = onboardingButton130;
    this.onboardingButton230 = onboardingButton230;
    this.onboardingButton330 = onboardingButton330;
    this.onboardingButton140 = onboardingButton140;
    this.onboardingButton240 = onboardingButton240;
    this.onboardingButton340 = onboardingButton340;
    this.onboardingButton150 = onboardingButton150;
    this.onboardingButton250 = onboardingButton250;
    this.onboardingButton350 = onboardingButton350;
    this.onboardingButton160 = onboardingButton160;
    this.onboardingButton260 = onboardingButton260;
    this.onboardingButton360 = onboardingButton360;
    this.onboardingButton170 = onboardingButton170;
    this.onboardingButton270 = onboardingButton270;
    this.onboardingButton370 = onboardingButton370;
    this.onboardingButton180 = onboardingButton180;
    this.onboardingButton280 = onboardingButton280;
    this.onboardingButton380 = onboardingButton380;
    this.onboardingButton190 = onboardingButton190;
    this.onboardingButton290 = onboardingButton290;
    // After this line every field is set; the binding keeps no other state.
    this.onboardingButton390 = onboardingButton390;
  }

  /**
   * The same view that bind received, typed as the layout's root.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false and added by hand below, so the view passed to bind is the layout
    // root itself rather than the parent.
    View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);
    // With attachToParent true the parent must not be null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // A layout file lacking any of the thirty-one views makes inflate fail with bind's exception.
    return bind(root);
  }

  /**
   * Needs a view inflated from this layout; any other view fails the first lookup or the root
   * cast.
   */
  @NonNull
  public static FragmentOnboardingPageBinding bind(@NonNull View rootView) {
    // Looks up each view by id; the first one missing is named in the exception.
    int id;
    // A failed lookup breaks out of this labelled block, skipping the return; only the code after
    // the block can then run.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the id that was not
      // found.
      id = R.id.onboarding_background_image;
      ImageView onboardingBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (onboardingBackgroundImage == null) {
        break missingId;
      }

      // E.g. with this view and onboarding_button_390 both missing, bind stops here and the
      // message names only onboarding_button_105.
      id = R.id.onboarding_button_105;
      ImageView onboardingButton105 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton105 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_205;
      ImageView onboardingButton205 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton205 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_305;
      ImageView onboardingButton305 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton305 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_110;
      ImageView onboardingButton110 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton110 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_210;
      ImageView onboardingButton210 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton210 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_310;
      ImageView onboardingButton310 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton310 == null) {
        break missingId;
      }

      // A view found under an id but of another class fails at the ImageView assignment with
      // ClassCastException, not with the missing-view message.
      id = R.id.onboarding_button_120;
      ImageView onboardingButton120 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton120 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_220;
      ImageView onboardingButton220 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton220 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_320;
      ImageView onboardingButton320 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton320 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_130;
      ImageView onboardingButton130 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton130 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_230;
      ImageView onboardingButton230 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton230 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_330;
      ImageView onboardingButton330 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton330 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_140;
      ImageView onboardingButton140 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton140 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_240;
      ImageView onboardingButton240 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton240 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_340;
      ImageView onboardingButton340 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton340 == null) {
        break missingId;
      }

      // Each step is its own lookup, so a complete layout costs bind thirty-one of them.
      id = R.id.onboarding_button_150;
      ImageView onboardingButton150 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton150 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_250;
      ImageView onboardingButton250 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton250 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_350;
      ImageView onboardingButton350 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton350 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_160;
      ImageView onboardingButton160 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton160 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_260;
      ImageView onboardingButton260 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton260 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_360;
      ImageView onboardingButton360 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton360 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_170;
      ImageView onboardingButton170 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton170 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_270;
      ImageView onboardingButton270 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton270 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_370;
      ImageView onboardingButton370 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton370 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_180;
      ImageView onboardingButton180 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton180 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_280;
      ImageView onboardingButton280 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton280 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_380;
      ImageView onboardingButton380 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton380 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_190;
      ImageView onboardingButton190 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton190 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_290;
      ImageView onboardingButton290 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton290 == null) {
        break missingId;
      }

      // Once this lookup succeeds every local is non-null, so the block can only be left through
      // the return.
      id = R.id.onboarding_button_390;
      ImageView onboardingButton390 = ViewBindings.findChildViewById(rootView, id);
      if (onboardingButton390 == null) {
        break missingId;
      }

      // Arguments must match the constructor's parameter order; all but the first are ImageView,
      // so a swap still compiles but binds views to the wrong fields.
      return new FragmentOnboardingPageBinding((FrameLayout) rootView, onboardingBackgroundImage, onboardingButton105, onboardingButton205, onboardingButton305, onboardingButton110, onboardingButton210, onboardingButton310, onboardingButton120, onboardingButton220, onboardingButton320, onboardingButton130, onboardingButton230, onboardingButton330, onboardingButton140, onboardingButton240, onboardingButton340, onboardingButton150, onboardingButton250, onboardingButton350, onboardingButton160, onboardingButton260, onboardingButton360, onboardingButton170, onboardingButton270, onboardingButton370, onboardingButton180, onboardingButton280, onboardingButton380, onboardingButton190, onboardingButton290, onboardingButton390);
    }
    // Reached only through a break; getResourceName gives the full name of the id, e.g.
    // package:id/onboarding_button_105.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so it surfaces from inflate or bind without a throws clause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
