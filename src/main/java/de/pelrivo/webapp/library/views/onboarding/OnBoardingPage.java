/*
 * Shows one onboarding screen as a fragment: a background image plus image buttons placed into
 * fixed slots of the inflated layout. A page is assembled through the nested Builder, which
 * demands a background and collects buttons, and the private constructor hands both to the
 * fragment. onCreateView inflates the binding, draws the background, then calls initButtons, which
 * reveals and fills the slot matching each button's percent and position. setBackgroundImage and
 * setButtonImage each take the first image source present in a fixed order, loading URLs through
 * Picasso. The binding is valid only between onCreateView and onDestroyView, and initButtons must
 * run in that window.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.pelrivo.webapp.library.databinding.FragmentOnboardingPageBinding;
import de.pelrivo.webapp.library.utils.TextDrawable;
import de.pelrivo.webapp.library.utils.TextDrawableAdvanced;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class OnBoardingPage extends Fragment {

    /**
     * Buttons to place, the very list object the Builder filled rather than a copy; null when the
     * fragment was made with the public no-argument constructor.
     */
    private ArrayList<OnBoardingButton> buttons;
    /**
     * Always set when built through the Builder; null after the no-argument constructor, in which
     * case onCreateView draws no background.
     */
    private OnBoardingBackgroundImage backgroundImage;
    /**
     * Generated view binding for the page layout; set in onCreateView and cleared in onDestroyView
     * so the fragment keeps no view references while its view is gone.
     */
    private FragmentOnboardingPageBinding binding;

    /**
     * Stored by setCloseBtnClickListener and handed out by the protected getter; nothing in this
     * class attaches it to a view.
     */
    private View.OnClickListener closeBtnClickListener;

    /**
     * Takes the builder's fields by reference, so buttons added to that builder after build still
     * appear on this page if added before its view is created.
     */
    private OnBoardingPage(Builder builder) {
        this.buttons = builder.buttons;
        this.backgroundImage = builder.backgroundImage;
    }

    /**
     * Public no-argument constructor, the form the Android framework uses when it recreates a
     * fragment; such an instance has neither buttons nor background, so onCreateView yields only
     * the bare layout.
     */
    public OnBoardingPage() {

    }

    /**
     * Collects a page's configuration; build is the only path that gives a new page its buttons
     * and background.
     */
    public static class Builder {
        ArrayList<OnBoardingButton> buttons = new ArrayList<>();
        OnBoardingBackgroundImage backgroundImage;

        /**
         * A null background is accepted here and rejected only when build runs.
         */
        public Builder(OnBoardingBackgroundImage backgroundImage) {
            this.backgroundImage = backgroundImage;
        }

        /**
         * Appends in call order and returns this for chaining. Each button must be non-null, since
         * initButtons reads fields of every entry; two buttons with the same percent and position
         * target one slot, and the later one's image wins.
         */
        public Builder addButton(OnBoardingButton button) {
            this.buttons.add(button);
            return this;
        }

        /**
         * Throws IllegalStateException when no background was given, so every built page has one.
         */
        public OnBoardingPage build() {
            if(backgroundImage == null) throw new IllegalStateException("No Image set as Background");
            return new OnBoardingPage(this);
        }
    }

    /**
     * Returns whatever setCloseBtnClickListener stored, or null if it was never called.
     */
    protected View.OnClickListener getCloseBtnClickListener() {
        return closeBtnClickListener;
    }

    /**
     * Maps each button to one of thirty fixed ImageViews in the binding. The view name's first
     * digit is the position (1 LEFT, 2 CENTER, 3 RIGHT) and its last two digits the percent; for
     * example PERCENT_30 with RIGHT lands on onboardingButton330, and PERCENT_05 with LEFT on
     * onboardingButton105. binding must be non-null, so call this only after onCreateView and
     * before onDestroyView. Percent and position must be non-null because switching on a null enum
     * throws NullPointerException; a value matching no case leaves that button undrawn.
     */
    public void initButtons() {
        for(OnBoardingButton button : buttons) {
            // A button without an image is skipped completely, including its click listener, and
            // its slot stays as the layout inflated it.
            if(button.image!=null) {
                switch (button.percent) {
                    case PERCENT_10:
                        switch (button.position) {
                            case LEFT:
                                // Same three steps in every branch: show the slot, draw the image,
                                // and attach the listener only if one was given, so a slot filled
                                // twice keeps the earlier listener when the later button has none.
                                binding.onboardingButton110.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton110, button.image);
                                if(button.clickListener!=null) binding.onboardingButton110.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton210.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton210, button.image);
                                if(button.clickListener!=null) binding.onboardingButton210.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton310.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton310, button.image);
                                if(button.clickListener!=null) binding.onboardingButton310.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_20:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton120.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton120, button.image);
                                if(button.clickListener!=null) binding.onboardingButton120.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton220.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton220, button.image);
                                if(button.clickListener!=null) binding.onboardingButton220.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton320.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton320, button.image);
                                if(button.clickListener!=null) binding.onboardingButton320.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_30:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton130.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton130, button.image);
                                if(button.clickListener!=null) binding.onboardingButton130.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton230.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton230, button.image);
                                if(button.clickListener!=null) binding.onboardingButton230.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton330.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton330, button.image);
                                if(button.clickListener!=null) binding.onboardingButton330.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_40:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton140.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton140, button.image);
                                if(button.clickListener!=null) binding.onboardingButton140.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton240.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton240, button.image);
                                if(button.clickListener!=null) binding.onboardingButton240.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton340.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton340, button.image);
                                if(button.clickListener!=null) binding.onboardingButton340.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_50:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton150.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton150, button.image);
                                if(button.clickListener!=null) binding.onboardingButton150.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton250.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton250, button.image);
                                if(button.clickListener!=null) binding.onboardingButton250.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton350.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton350, button.image);
                                if(button.clickListener!=null) binding.onboardingButton350.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_60:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton160.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton160, button.image);
                                if(button.clickListener!=null) binding.onboardingButton160.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton260.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton260, button.image);
                                if(button.clickListener!=null) binding.onboardingButton260.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton360.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton360, button.image);
                                if(button.clickListener!=null) binding.onboardingButton360.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_70:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton170.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton170, button.image);
                                if(button.clickListener!=null) binding.onboardingButton170.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton270.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton270, button.image);
                                if(button.clickListener!=null) binding.onboardingButton270.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton370.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton370, button.image);
                                if(button.clickListener!=null) binding.onboardingButton370.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_80:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton180.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton180, button.image);
                                if(button.clickListener!=null) binding.onboardingButton180.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton280.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton280, button.image);
                                if(button.clickListener!=null) binding.onboardingButton280.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton380.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton380, button.image);
                                if(button.clickListener!=null) binding.onboardingButton380.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    case PERCENT_90:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton190.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton190, button.image);
                                if(button.clickListener!=null) binding.onboardingButton190.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton290.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton290, button.image);
                                if(button.clickListener!=null) binding.onboardingButton290.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton390.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton390, button.image);
                                if(button.clickListener!=null) binding.onboardingButton390.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                    // PERCENT_05 is handled last but follows the same naming, mapping to the views
                    // ending in 05.
                    case PERCENT_05:
                        switch (button.position) {
                            case LEFT:
                                binding.onboardingButton105.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton105, button.image);
                                if(button.clickListener!=null) binding.onboardingButton105.setOnClickListener(button.clickListener);
                                break;
                            case CENTER:
                                binding.onboardingButton205.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton205, button.image);
                                if(button.clickListener!=null) binding.onboardingButton205.setOnClickListener(button.clickListener);
                                break;
                            case RIGHT:
                                binding.onboardingButton305.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton305, button.image);
                                if(button.clickListener!=null) binding.onboardingButton305.setOnClickListener(button.clickListener);
                                break;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment returns the root and the framework adds it
        // to the container.
        binding = FragmentOnboardingPageBinding.inflate(inflater, container, false);

        // Background is drawn before buttons; skipped for instances made with the no-argument
        // constructor.
        if (backgroundImage!=null)
            setBackgroundImage(binding.onboardingBackgroundImage, backgroundImage);
        // initButtons needs the binding, which is why it runs here, right after inflation.
        if (buttons!=null && buttons.size()>0)
            initButtons();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding releases the destroyed view tree; after this, initButtons would
        // fail and the resource branch of setBackgroundImage does nothing.
        binding = null;
    }

    /**
     * Adds nothing beyond the superclass; all view setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Uses the first source present, in this order: URL, bitmap, drawable, background color,
     * resource id. For example, an image with both a URL and a bitmap shows only the URL result. A
     * null argument, or one with no source set, leaves the view untouched. The color and resource
     * cases set the view's background rather than its image content.
     */
    public void setBackgroundImage(ImageView image, OnBoardingBackgroundImage backgroundImage) {
        if(backgroundImage!=null) {
            if(backgroundImage.getImageURL()!=null) {
                // Picasso loads asynchronously, so the picture appears when the request completes,
                // not when this method returns.
                RequestCreator requestCreator = Picasso.get().load(backgroundImage.getImageURL());
                // Zero or negative ids count as unset, so no placeholder or error image is
                // attached for them.
                if(backgroundImage.getPlaceholderImage()> 0)
                    requestCreator.placeholder(backgroundImage.getPlaceholderImage());
                if(backgroundImage.getErrorImage()> 0)
                    requestCreator.error(backgroundImage.getErrorImage());
                requestCreator.into(image);
            } else if(backgroundImage.getImageBitMap()!=null) {
                image.setImageBitmap(backgroundImage.getImageBitMap());
            } else if (backgroundImage.getImageDrawable()!=null) {
                image.setImageDrawable(backgroundImage.getImageDrawable());
            } else if (backgroundImage.getBackgroundColor()!=null) {
                // The color is checked against null, so the getter returns a boxed value that is
                // unboxed here.
                image.setBackgroundColor(backgroundImage.getBackgroundColor());
            } else if (backgroundImage.getImageResource()!=0 && binding!=null) {
                binding.onboardingBackgroundImage.setBackgroundResource(backgroundImage.getImageResource());
            }
        }
    }

    /**
     * Same fallback idea as setBackgroundImage with a different order: URL, bitmap, drawable,
     * resource id, plain text, then styled OnBoardingText. A resource id of 0 counts as unset. A
     * button carrying both a resource id and text shows only the resource. Null input or no source
     * leaves the view as it is.
     */
    public void setButtonImage(ImageView image, OnBoardingButtonImage buttonImage) {
        if(buttonImage!=null) {
            if(buttonImage.getImageURL()!=null) {
                RequestCreator requestCreator = Picasso.get().load(buttonImage.getImageURL());
                if(buttonImage.getPlaceholderImage()> 0)
                    requestCreator.placeholder(buttonImage.getPlaceholderImage());
                if(buttonImage.getErrorImage()> 0)
                    requestCreator.error(buttonImage.getErrorImage());
                requestCreator.into(image);
            } else if(buttonImage.getImageBitMap()!=null) {
                image.setImageBitmap(buttonImage.getImageBitMap());
            } else if (buttonImage.getImageDrawable()!=null) {
                image.setImageDrawable(buttonImage.getImageDrawable());
            }  else if (buttonImage.getImageResource()!=0) {
                // Unlike the background case, the resource goes into the image content via
                // setImageResource.
                image.setImageResource(buttonImage.getImageResource());
            } else if (StringUtils.isNotEmpty(buttonImage.getText())) {
                image.setImageDrawable(new TextDrawable(getResources(), buttonImage.getText()));
            } else if (buttonImage.getOnBoardingText() != null && this.getContext() != null) {
                TextDrawableAdvanced drawableAdvanced = new TextDrawableAdvanced(this.getContext());
                drawableAdvanced.setText(buttonImage.getOnBoardingText().getText());
                drawableAdvanced.setTextSize(buttonImage.getOnBoardingText().getTextSize());
                drawableAdvanced.setTextColor(buttonImage.getOnBoardingText().getColor());
                drawableAdvanced.setTypeface(buttonImage.getOnBoardingText().getTypeFace());
                image.setImageDrawable(drawableAdvanced);
            }
        }
    }

    /**
     * Only stores the listener; setting it after the view exists changes no view here.
     */
    public void setCloseBtnClickListener(View.OnClickListener closeBtnClickListener) {
        this.closeBtnClickListener = closeBtnClickListener;
    }

    /**
     * Always returns true, whatever the page holds.
     */
    public boolean showCloseButton() {
        return true;
    }
}
