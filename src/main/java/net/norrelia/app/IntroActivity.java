/*
 * Runs a three-page intro walkthrough in which a ViewPager shows one image per step and a TextView
 * below it shows the matching step text. Page swipes and the Back/Next buttons both keep the text
 * in step with the page. Leaving the intro, through the skip button or through Next on the last
 * page, records that the intro should not auto-show again, finishes this screen and opens
 * GrantPermissionsActivity.
 */
package net.norrelia.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import net.norrelia.app.adapters.SlidingImage_Adapter;
import net.norrelia.app.pojo.ImageModel;

public class IntroActivity extends BaseActivity {

    private ViewPager mPager;
    private TextView tvStepDescription;

    private ArrayList<ImageModel> imageModelArrayList;
    /**
     * Pages follow the order of this array and its length of three sets the page count, so index i
     * here is pager position i.
     */
    private int[] myImageList = new int[]{R.drawable.intro_step_1, R.drawable.intro_step_2, R.drawable.intro_step_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        imageModelArrayList = populateList();

        init();
    }

    /**
     * Wraps each drawable id in an ImageModel in array order, giving the adapter one model per
     * page.
     */
    private ArrayList<ImageModel> populateList() {
        ArrayList<ImageModel> list = new ArrayList<>();
        for (int i = 0; i < myImageList.length; i++) {
            ImageModel imageModel = new ImageModel();
            imageModel.setImage_drawable(myImageList[i]);
            list.add(imageModel);
        }
        return list;
    }

    private void init() {
        // Skip the intro
        FloatingActionButton fab = findViewById(R.id.floatingActionButton);
        fab.setOnClickListener(view -> setDoNotShowAndFinishActivity());

        tvStepDescription = findViewById(R.id.tvDescription);
        // The step 1 text is set directly because the page-change listener only fires for later
        // selections, not for the initial page 0.
        tvStepDescription.setText(getString(R.string.intro_step_1_desc));

        Button btnPrev = findViewById(R.id.btnBack);
        Button btnNext = findViewById(R.id.btnNext);

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(new SlidingImage_Adapter(IntroActivity.this, imageModelArrayList));

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setCurrentDescription(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Go to previous step
        btnPrev.setOnClickListener(view -> {
            if (mPager.getCurrentItem() == 0) {
                return;
            }
            // The text is switched before the pager moves, and onPageSelected sets the same text
            // again once the new page is selected.
            setCurrentDescription(mPager.getCurrentItem() - 1);

            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        });

        // Go to next step
        btnNext.setOnClickListener(view -> {
            // With three pages the last index is 3 - 1 = 2, so pressing Next on page 2 ends the
            // intro instead of advancing.
            if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1) {
                setDoNotShowAndFinishActivity();
                return;
            }
            setCurrentDescription(mPager.getCurrentItem() + 1);

            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        });
    }

    /**
     * The preference is written only when it is not already set. finish() runs before the next
     * screen starts, so the intro does not stay on the back stack.
     */
    private void setDoNotShowAndFinishActivity() {
        if (!getPrefs().getDoNotAutoShowIntro()) {
            getPrefs().setDoNotAutoShowIntro(true);
        }

        finish();
        Intent grantPermIntent = new Intent(this, GrantPermissionsActivity.class);
        startActivity(grantPermIntent);
    }

    private void setCurrentDescription(int step) {
        String description;
        // Pager positions are zero-based and the cases are one-based, so position 2 maps to case
        // 3. Any position outside 0–2 clears the text.
        switch (step + 1) {
            case 1:
                description = getString(R.string.intro_step_1_desc);
                break;
            case 2:
                description = getString(R.string.intro_step_2_desc);
                break;
            case 3:
                description = getString(R.string.intro_step_3_desc);
                break;
            default:
                description = "";
        }
        tvStepDescription.setText(description);
    }
}
