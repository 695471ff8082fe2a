/*
 * Builds one onboarding page fragment that shows three drawable resources. newInstance packs the
 * resource ids into the argument bundle, onCreate reads them back into fields, and onCreateView
 * applies them to the inflated binding's image, title and content views. The binding is dropped
 * again in onDestroyView.
 */
package de.pelrivo.radio1.views.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.pelrivo.radio1.databinding.FragmentCustomOnboardingBinding;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

public class CustomOnboarding extends OnBoardingPage {

    private FragmentCustomOnboardingBinding customBinding;
    private int imageResource;
    private int titleResource;
    private int contentResource;

    public CustomOnboarding (){

    }

    /**
     * Use this factory rather than the empty constructor. Only the arguments bundle carries the
     * ids into onCreate, and the framework recreates fragments through the no-argument
     * constructor, so values set on fields directly would be lost.
     */
    public static CustomOnboarding newInstance(int imageResource, int titleResource, int contentResource) {
        CustomOnboarding fragment = new CustomOnboarding ();
        Bundle args = new Bundle();
        args.putInt("img_res", imageResource);
        args.putInt("text_title", titleResource);
        args.putInt("text_content", contentResource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three ids keep the int default of 0.
        if (getArguments() != null) {
            this.imageResource = getArguments().getInt("img_res");
            this.titleResource = getArguments().getInt("text_title");
            this.contentResource = getArguments().getInt("text_content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        customBinding = FragmentCustomOnboardingBinding.inflate(inflater, container, false);

        // Title and content are also set with setImageResource, so the ids passed for them must
        // name drawables.
        customBinding.onboardingImage.setImageResource(this.imageResource);
        customBinding.onboardingTitle.setImageResource(this.titleResource);
        customBinding.onboardingContent.setImageResource(this.contentResource);

        return customBinding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view tree held by the binding, which is only valid between onCreateView and
        // this call.
        customBinding = null;
    }
}
