/*
 * Common base for the add-point step fragments; it only forwards onCreate to Fragment.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class AddPointBaseFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
