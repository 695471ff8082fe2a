/*
 * Robolectric tests of the onboarding screen, both the one MainActivity shows on first start and a
 * page built in code. The first test reads the fragment tagged "onboarding", checks its three
 * images and closes it. It then starts a second activity to show that the closed state outlives
 * the first. The second test builds an OnBoardingPage with a red background and five buttons of
 * different image kinds and attaches it to a started activity. It checks each button's slot, image
 * and click, that an unused slot is hidden, and that a page without a background cannot be built.
 */
package de.pelrivo.radio1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import de.pelrivo.radio1.views.onboarding.CustomOnboarding;
import de.pelrivo.webapp.library.utils.TextDrawable;
import de.pelrivo.webapp.library.utils.TextDrawableAdvanced;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingButton;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingButtonImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Returns the resource id that Robolectric's shadow recorded when the view's drawable was
     * created, so assertions can compare against R.drawable constants instead of drawable objects.
     */
    private static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartShowsCustomOnboardingUntilClosed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomOnboarding page = (CustomOnboarding) activity.getSupportFragmentManager().findFragmentByTag("onboarding");
        View root = page.requireView();
        assertEquals(R.drawable.onboarding_image, drawableRes(root.findViewById(R.id.onboarding_image)));
        assertEquals(R.drawable.onboarding_title, drawableRes(root.findViewById(R.id.onboarding_title)));
        assertEquals(R.drawable.onboarding_content, drawableRes(root.findViewById(R.id.onboarding_content)));

        // The close button is looked up on the activity, and after the click both the fragment and
        // its holder view must be gone.
        activity.findViewById(R.id.onboarding_close).performClick();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("onboarding"));
        assertNull(activity.findViewById(R.id.onboarding_page_holder));

        // A fresh activity must not show the page again, so whatever the close click records has
        // to survive the first activity.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("onboarding"));
        assertNull(next.findViewById(R.id.onboarding_close));
    }

    @Test
    public void pageShowsEachButtonInItsSlot() {
        OnBoardingBackgroundImage background = new OnBoardingBackgroundImage();
        background.setBackgroundColor(Color.RED);
        List<String> clicks = new ArrayList<>();

        // The five buttons cover one image source each: a drawable resource, plain text, text
        // styled through OnBoardingText, a bitmap, and a URL with a placeholder; only the first
        // two get click listeners.
        OnBoardingButtonImage res = new OnBoardingButtonImage();
        res.setImageResource(R.drawable.onboarding_title);
        OnBoardingButtonImage text = new OnBoardingButtonImage();
        text.setText("Weiter");
        OnBoardingButtonImage styled = new OnBoardingButtonImage();
        OnBoardingText styledText = new OnBoardingText("Los");
        styledText.setTextSize(20);
        styledText.setColor(Color.BLUE);
        styled.setOnBoardingText(styledText);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        OnBoardingButtonImage bmp = new OnBoardingButtonImage();
        bmp.setImageBitMap(bitmap);
        OnBoardingButtonImage url = new OnBoardingButtonImage();
        url.setImageURL("http://127.0.0.1:8089/files/button.png");
        url.setPlaceholderImage(R.drawable.onboarding_content);

        // As the checks below pin it, LEFT with PERCENT_05 goes to onboarding_button_105, CENTER
        // with PERCENT_50 to 250, RIGHT with PERCENT_90 to 390, RIGHT with PERCENT_10 to 310, and
        // LEFT with PERCENT_70 to 170.
        OnBoardingPage page = new OnBoardingPage.Builder(background)
                .addButton(new OnBoardingButton(res, OnBoardingButton.Percent.PERCENT_05, OnBoardingButton.Position.LEFT, v -> clicks.add("res")))
                .addButton(new OnBoardingButton(text, OnBoardingButton.Percent.PERCENT_50, OnBoardingButton.Position.CENTER, v -> clicks.add("text")))
                .addButton(new OnBoardingButton(styled, OnBoardingButton.Percent.PERCENT_90, OnBoardingButton.Position.RIGHT, null))
                .addButton(new OnBoardingButton(bmp, OnBoardingButton.Percent.PERCENT_10, OnBoardingButton.Position.RIGHT, null))
                .addButton(new OnBoardingButton(url, OnBoardingButton.Percent.PERCENT_70, OnBoardingButton.Position.LEFT, null))
                .build();
        // Android creates the manifest's providers at start, Robolectric only on request
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow attaches the page at once, so requireView on the next line has a view to
        // return.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        View root = page.requireView();

        ImageView bg = root.findViewById(de.pelrivo.webapp.library.R.id.onboarding_background_image);
        assertEquals(Color.RED, ((ColorDrawable) bg.getBackground()).getColor());
        ImageView b105 = root.findViewById(de.pelrivo.webapp.library.R.id.onboarding_button_105);
        assertEquals(View.VISIBLE, b105.getVisibility());
        assertEquals(R.drawable.onboarding_title, drawableRes(b105));
        ImageView b250 = root.findViewById(de.pelrivo.webapp.library.R.id.onboarding_button_250);
        // Plain text becomes a TextDrawable, and its positive intrinsic width shows the text was
        // measured; text set through OnBoardingText becomes a TextDrawableAdvanced instead.
        assertTrue(b250.getDrawable() instanceof TextDrawable);
        assertTrue(b250.getDrawable().getIntrinsicWidth() > 0);
        ImageView b390 = root.findViewById(de.pelrivo.webapp.library.R.id.onboarding_button_390);
        assertTrue(b390.getDrawable() instanceof TextDrawableAdvanced);
        assertEquals(View.VISIBLE, b390.getVisibility());
        ImageView b310 = root.findViewById(de.pelrivo.webapp.library.R.id.onboarding_button_310);
        // assertSame demands the very bitmap object that was passed to setImageBitMap.
        assertSame(bitmap, ((BitmapDrawable) b310.getDrawable()).getBitmap());
        // Picasso shows the placeholder while the URL loads
        assertEquals(R.drawable.onboarding_content, drawableRes(root.findViewById(de.pelrivo.webapp.library.R.id.onboarding_button_170)));
        // No button asked for CENTER with PERCENT_05, so that slot must be GONE, not merely empty.
        assertEquals(View.GONE, root.findViewById(de.pelrivo.webapp.library.R.id.onboarding_button_205).getVisibility());

        b105.performClick();
        b250.performClick();
        assertEquals(List.of("res", "text"), clicks);

        // Only an IllegalStateException passes here: fail throws an AssertionError, which this
        // catch does not take, and any other exception type propagates and fails the test.
        try {
            new OnBoardingPage.Builder(null).build();
            fail("a page without background");
        } catch (IllegalStateException expected) {
        }
    }
}
