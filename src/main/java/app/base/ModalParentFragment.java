/*
 * Hosts one child fragment: the class stored under "fragmentClass" in the arguments is
 * instantiated, given the same arguments and put into R.id.content. The transaction goes on the
 * back stack under "fragmentTag".
 */
package app.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import b.y.w;

import tw.com.mujipassport.android.app.R;

public class ModalParentFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.modal_parent_fragment, container, false);

		Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) getArguments().getSerializable("fragmentClass");
		String backStackTag = getArguments().getString("fragmentTag");

		try {
			Fragment fragment = fragmentClass.newInstance();
			fragment.setArguments(getArguments());
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.content, fragment, null);
			// A missing or empty tag gives an unnamed back-stack entry.
			if (TextUtils.isEmpty(backStackTag)) {
				transaction.addToBackStack(null);
			} else {
				transaction.addToBackStack(backStackTag);
			}
			transaction.commit();
		} catch (Exception e) {
			w.W();
			e.getLocalizedMessage();
		}


		return view;
	}

	@Override
	public void onScreenShown() {

	}
}
