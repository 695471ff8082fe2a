// Written by hand in the form view binding generates from res/layout/fragment_custom_onboarding.xml.
package de.pelrivo.radio1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import de.pelrivo.radio1.R;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;

/**
 * Typed handles to the layout's root LinearLayout and its three ImageViews; bind resolves them all
 * at once, so a binding either holds every view or is never created.
 */
public final class FragmentCustomOnboardingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView onboardingImage;

  @NonNull
  public final ImageView onboardingTitle;

  @NonNull
  public final ImageView onboardingContent;

  /**
   * Private, so only bind creates a binding.
   */
  private FragmentCustomOnboardingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView onboardingImage,
      @NonNull ImageView onboardingTitle,
      @NonNull ImageView onboardingContent) {
    this.rootView = rootView;
    this.onboardingImage = onboardingImage;
    this.onboardingTitle = onboardingTitle;
    this.onboardingContent = onboardingContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false and added by hand, so the view passed to bind is the layout root
    // itself; attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_custom_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomOnboardingBinding bind(@NonNull View rootView) {
    // Looks up each view by id; the first one missing is named in the exception.
    int id;
    // A failed lookup breaks out of this labelled block with id still holding the missing view's
    // id; the return is reached only when all three lookups succeed.
    missingId: {
      id = R.id.onboarding_image;
      ImageView onboardingImage = ViewBindings.findChildViewById(rootView, id);
      if (onboardingImage == null) {
        break missingId;
      }

      id = R.id.onboarding_title;
      ImageView onboardingTitle = ViewBindings.findChildViewById(rootView, id);
      if (onboardingTitle == null) {
        break missingId;
      }

      id = R.id.onboarding_content;
      ImageView onboardingContent = ViewBindings.findChildViewById(rootView, id);
      if (onboardingContent == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new FragmentCustomOnboardingBinding((LinearLayout) rootView, onboardingImage, onboardingTitle, onboardingContent);
    }
    // getResourceName gives the full name, e.g. package:id/onboarding_title, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
