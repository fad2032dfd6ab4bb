package eu.lorvebex.sdm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import eu.lorvebex.sdm.tools.SdmEnvironment;

import info.i07bd.i12e4d.R;

/**
 * Base for activities that show a single fragment, named by getFragmentTag(), in R.id.fl_content.
 */
public abstract class SimpleFragmentActivity extends SDMServiceActivity {

	private Fragment contentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SdmEnvironment.init(this);
		setContentView(R.layout.activity_simple_content_frame);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Looks up by tag first, so a fragment restored after recreation is reused instead of a
		// second copy being added.
		contentFragment = getFragmentManager().findFragmentByTag(getFragmentTag());
		if (contentFragment == null) {
			contentFragment = Fragment.instantiate(this, getFragmentTag());
			getFragmentManager().beginTransaction().replace(R.id.fl_content, contentFragment, getFragmentTag()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// result stays true only when Up consumed a back stack entry.
		boolean result = true;

		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home: {
				final FragmentManager fragmentManager = getFragmentManager();
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
					break;
				}
			}
			// Nothing on the back stack: fall through to the default handling
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Get the tag of the Fragment for this Activity.
	 *
	 * @return the fragment tag (class name)
	 */
	public abstract String getFragmentTag();

}
