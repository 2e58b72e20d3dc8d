/*
 * Shows the fragment_how_to_setup layout, whose only actions leave it: the back arrow, the OK
 * label and the hardware back key all pop the activity's fragment back stack. onCreateView
 * inflates the layout once, binds the views and colours the system bars, then init wires the
 * listeners.
 */
package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;

public class HowToSetupFragment extends Fragment
{
    View v;
    Activity thisActivity;
    
    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;
    
    @BindView(R.id.lblOk)
    TextView lblOk;
    
    Unbinder unbinder;
    Resources res;


    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
    {
        thisActivity = getActivity();
        res = thisActivity.getResources();
        
        // The inflated view is cached in v and reused on later calls, and it is bound again each
        // time.
        if(v == null)
        {
            v = inflater.inflate(R.layout.fragment_how_to_setup , container , false);
        }
        
        unbinder = ButterKnife.bind(this , v);
        // The system bar colours are set only on API 23 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }
        
        
        init(v);
        
        return v;
    }
    
    
    
    
    
    void init(View vw )
    {
        
        frmBackArrow.setOnClickListener(new OnClick());
        lblOk.setOnClickListener(new OnClick());
        
        // The root view needs focus for its key listener to receive the hardware back key.
        vw.setFocusableInTouchMode(true);
        vw.requestFocus();
        vw.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v , int keyCode , KeyEvent event)
            {
                // Acts on key-down only, so one back press gives one click; returning true marks
                // the event as handled.
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                        {
                            frmBackArrow.performClick();
                            
                            return true;
                        }
                    
                    }
                }
                
                return false;
            }
        });
        
    }
    
    
    /**
     * Both ids lead to the same pop, so the OK label and the back arrow have the same effect.
     */
    class OnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.frmBackArrow:
                {
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                }
                case R.id.lblOk:
                {
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                }
            }
        }
    }
    
}
