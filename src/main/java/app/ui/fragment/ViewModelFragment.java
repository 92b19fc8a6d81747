/*
 * Base fragment that gives each subclass a typed view model, filled in before its view is built,
 * plus set-up hooks like BaseActivity's, with the view passed to initView. Set-up is split across
 * onCreateView and onViewCreated, so initData and initListener run only after the view has been
 * returned to the fragment manager.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.ParameterizedType;

import app.base.BaseApplication;

/**
 * Creates the view model named by the subclass's type argument, inflates getLayoutId(), then runs
 * initView, initData and initListener in that order.
 */
public abstract class ViewModelFragment<T extends ViewModel> extends Fragment {
    /**
     * Assigned in every onCreateView, and null before the first call.
     */
    public T viewModel;

    public abstract int getLayoutId();

    public abstract void initView(View view);

    public abstract void initData();

    public abstract void initListener();

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Like GattClient, reads the type argument of the direct superclass.
        ParameterizedType type = (ParameterizedType) getClass().getGenericSuperclass();
        // A subclass must extend ViewModelFragment directly with a concrete class as T, or this
        // cast fails. ViewModelProvider(this) hands back the same instance for as long as this
        // fragment's store lives, so recreated views reuse it.
        viewModel = new ViewModelProvider(this).get((Class<T>) type.getActualTypeArguments()[0]);
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initData();
        initListener();
    }

    /**
     * Tasks that a subclass posts to the main handler with the fragment as token need it attached,
     * so they go with its view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BaseApplication.getInstance().getMainHandler().removeCallbacksAndMessages(this);
    }

    public void showToast(String text) {
        // requireContext throws if the fragment is not attached.
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
    }
}
