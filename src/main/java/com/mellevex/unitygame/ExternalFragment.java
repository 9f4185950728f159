/*
 * A support-library fragment whose only job is to inflate the pay_external layout as its view.
 */
package com.mellevex.unitygame;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drunkbytes.tikitak.R;

public class ExternalFragment extends Fragment {
    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.pay_external, container, false);
    }

}
