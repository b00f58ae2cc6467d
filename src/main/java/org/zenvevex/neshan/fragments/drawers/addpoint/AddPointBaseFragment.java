package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.os.Bundle;
import android.support.v4.app.h;

/**
 * Common base for the add-point step fragments. It adds no behaviour of its own.
 */
public abstract class AddPointBaseFragment extends h
{
	@Override
	public void a(Bundle savedInstanceState)
	{
		super.a(savedInstanceState);
	}
}
