/*
 * Hosts one device screen chosen by an integer "type" extra. The static openers start the activity
 * with 1 or 2, and initView adds the matching fragment to the container: type 1 shows
 * NordeVikOperateFragment and type 2 shows BigTurnFragment.
 */
package com.garvevo.blu.turn;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import app.nordevik.detail.NordeVikOperateFragment;
import app.nordevik.detail.BigTurnFragment;
import app.axis.turn.event.TurnEvents;
import app.ui.activity.BaseActivity;
import app.util.ActivityUtils;

import com.garvevo.bleturn.R;

public class NewActivity extends BaseActivity {
    public NordeVikOperateFragment nordeVikFragment;
    public BigTurnFragment bigTurnFragment;

    /**
     * Starts this activity with type 1, which makes initView add the NordeVik fragment.
     */
    public static void openNordeVik(Context context){
        Intent intent = new Intent(context, NewActivity.class);
        intent.putExtra("type", 1);
        context.startActivity(intent);
    }
    /**
     * Starts this activity with type 2, so initView adds the big turn fragment.
     */
    public static void openBigTurn(Context context){
        Intent intent = new Intent(context, NewActivity.class);
        intent.putExtra("type", 2);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_new;
    }

    @Override
    public void initView() {
        ActivityUtils.setupActivity(this);
        // A missing extra reads as 0, which matches no case, so the container stays empty and both
        // fragment fields stay null.
        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case 1:
                nordeVikFragment = NordeVikOperateFragment.newInstance();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragmentContainer, nordeVikFragment);
                transaction.commit();
                break;
            case 2:
                bigTurnFragment = BigTurnFragment.newInstance();
                FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
                transaction2.add(R.id.fragmentContainer, bigTurnFragment);
                transaction2.commit();
                break;
        }

    }

    @Override
    public void initData() {
        TurnEvents.connectState.observe(this, s -> {});
    }

    @Override
    public void initListener() {

    }

}
