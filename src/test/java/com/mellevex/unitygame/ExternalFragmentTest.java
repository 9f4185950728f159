/*
 * Adds an ExternalFragment to a plain FragmentActivity's content view with commitNow, which runs
 * the transaction at once so the fragment's view exists when it is checked. The test then asserts
 * that view is a FrameLayout placed as the content's first child.
 */
package com.mellevex.unitygame;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalFragmentTest {
    @Test
    public void showsItsLayoutInTheGamesActivity() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ExternalFragment fragment = new ExternalFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(fragment.getView() instanceof FrameLayout);
        assertSame(fragment.getView(), content.getChildAt(0));
    }
}
