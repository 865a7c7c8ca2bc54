/*
 * Defines the calls for moving one step forward or back, and for reading the shared Active and
 * ActiveDraft objects.
 */
package com.lordara.lordara.ui.active;

import com.lordara.lordara.model.Active;
import com.lordara.lordara.model.ActiveDraft;

interface AddActiveListener{
	public void forwardStep();
	public void backStep();
	public Active getActive();
	public ActiveDraft getActiveDraft();
}
